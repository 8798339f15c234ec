package com.hw.hanvonpentech;

/**
 * Finds a DeviceService from a Class key.
 */
public interface ServiceLocator {
    DeviceService getService(Class<?> type);
}
