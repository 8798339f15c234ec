/*
 * Supplies EventBus with a subscriber class's handler methods, built from a fixed array of method
 * descriptions.
 */
package com.hw.hanvonpentech;

import org.greenrobot.eventbus.SubscriberMethod;

public class SubscriberIndex extends AbstractSubscriberInfo {
    private final SubscriberMethodInfo[] entries;

    public SubscriberIndex(Class subscriberClass, boolean shouldCheckSuperclass, SubscriberMethodInfo[] entries) {
        // No parent subscriber info is given.
        super(subscriberClass, null, shouldCheckSuperclass);
        this.entries = entries;
    }

    @Override
    public synchronized SubscriberMethod[] getSubscriberMethods() {
        int length = this.entries.length;
        SubscriberMethod[] methods = new SubscriberMethod[length];

        // Builds a fresh array on every call, one method per entry in entry order; synchronized
        // serializes concurrent callers.
        for (int i = 0; i < length; ++i) {
            SubscriberMethodInfo info = this.entries[i];
            methods[i] = this.createSubscription(info.name, info.eventType, info.threadMode, info.priority, info.sticky);
        }

        return methods;
    }
}
