/*
 * Stand-in for the pen maker's SDK facade (not served by any registry). The SDK's licence check
 * can't be had here, so init always refuses; behind it, scan, connect and disconnect do their work
 * over the BLE library's BleManager, which must have been enabled (BleManager.enableBle).
 */
package com.minobex.mydigitalpen;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;

import com.hw.hanvonpentech.BleException;
import com.hw.hanvonpentech.BleGattCallback;
import com.hw.hanvonpentech.BleManager;
import com.hw.hanvonpentech.PenDataListener;
import com.minobex.blepenlib.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class PenSdk {

    private static final String PEN_NAME_PREFIX = "TD-";

    /** Checks the app's licence key; no key can be verified by this stand-in. */
    public static boolean init(Activity activity, byte[] appKey) {
        return false;
    }

    /** Reports the pens (devices named "TD-...") that a BLE scan finds. */
    public static void scan(Activity activity, final PenScanListener listener) {
        if (!BleManager.getInstance().enableBle(activity, null)) {
            listener.onError("bluetooth is off");
            return;
        }
        BleManager.getInstance().setDataListener(new PenDataListener() {
            @Override
            public void onScanStarted(boolean isActive) {
                if (!isActive) {
                    listener.onError("scan failed");
                }
            }

            @Override
            public void onScanning(BleDevice device) {
                if (isPen(device)) {
                    listener.onDeviceFound(device);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> allBleDevices) {
                List<BleDevice> pens = new ArrayList<>();
                for (BleDevice device : allBleDevices) {
                    if (isPen(device)) {
                        pens.add(device);
                    }
                }
                listener.onScanFinished(pens);
            }
        });
    }

    private static boolean isPen(BleDevice device) {
        return device.getName() != null && device.getName().startsWith(PEN_NAME_PREFIX);
    }

    public static void connect(BleDevice device, final PenConnectListener listener) {
        BleManager.getInstance().stopScan();
        BleManager.getInstance().connectDevice(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                listener.onConnectFailed();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                listener.onConnected();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                listener.onDisconnected();
            }
        });
    }

    public static void disconnect(BleDevice device) {
        BleManager.getInstance().disconnectDevice(device);
    }

    /** The board streams from the pen now: no scan may run beside it. */
    public static void onBoardOpened(Activity activity) {
        BleManager.getInstance().stopScan();
    }
}
