package com.hw.hanvonpentech;

/**
 * Base of the BLE device callbacks.
 */
public abstract class BleCallback {
}
