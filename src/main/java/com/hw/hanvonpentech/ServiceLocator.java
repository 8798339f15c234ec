package com.hw.hanvonpentech;

import org.greenrobot.eventbus.meta.SubscriberInfo;

/**
 * Finds a SubscriberInfo from a Class key.
 */
public interface ServiceLocator {
    SubscriberInfo getService(Class<?> type);
}
