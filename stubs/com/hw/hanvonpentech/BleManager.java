/*
 * Stand-in for the FastBle-like BLE library that the pen code names (no registry serves it):
 * a small working replacement over Android's BLE API, with only the members the code calls.
 */
package com.hw.hanvonpentech;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minobex.blepenlib.data.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans, connects GATT clients by MAC, writes and enables notifications. Every callback is handed
 * to the main thread.
 */
public class BleManager {

    private static final long SCAN_TIMEOUT_MS = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final List<BleDevice> scannedDevices = new ArrayList<>();
    private Context context;
    private BluetoothAdapter adapter;
    private PenDataListener dataListener;
    private ScanCallback scanCallback;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public static BleManager getInstance() {
        return instance;
    }

    /** Takes the application context and the adapter; true when Bluetooth is on. */
    public boolean enableBle(Context context, byte[] serviceUuids) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public Context getContext() {
        return context;
    }

    /** Starts a scan that reports to the listener until stopScan or a 10 s timeout. */
    public void setDataListener(final PenDataListener listener) {
        stopScan();
        dataListener = listener;
        scannedDevices.clear();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onScanStarted(false);
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleDevice device = new BleDevice(result.getDevice());
                        listener.onLeScan(device);
                        for (BleDevice known : scannedDevices) {
                            if (known.getMac().equals(device.getMac())) {
                                return;
                            }
                        }
                        scannedDevices.add(device);
                        listener.onScanning(device);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanCallback = null;
                        handler.removeCallbacks(scanTimeout);
                        listener.onScanStarted(false);
                    }
                });
            }
        };
        scanner.startScan(scanCallback);
        listener.onScanStarted(true);
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    public void setScanning(boolean scanning) {
        if (!scanning) {
            stopScan();
        } else if (dataListener != null && scanCallback == null) {
            setDataListener(dataListener);
        }
    }

    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
        dataListener.onScanFinished(new ArrayList<>(scannedDevices));
    }

    public BleDevice getBleDevice(String mac) {
        Connection connection = connections.get(mac);
        return connection != null ? connection.device : new BleDevice(adapter.getRemoteDevice(mac));
    }

    public void connectDevice(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
        if (connection.gatt == null) {
            connections.remove(bleDevice.getMac());
            callback.onConnectFail(bleDevice, new BleException(-1, "connectGatt failed"));
        }
    }

    public void connectByMac(String mac, BleGattCallback callback) {
        connectDevice(getBleDevice(mac), callback);
    }

    public void disconnectDevice(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (connection != null && connection.gatt != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectMac(String mac) {
        Connection connection = connections.get(mac);
        if (connection != null) {
            disconnectDevice(connection.device);
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isMacConnected(bleDevice.getMac());
    }

    public boolean isMacConnected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.ready;
    }

    public String getConnectedName() {
        for (Connection connection : connections.values()) {
            if (connection.ready) {
                return connection.device.getName();
            }
        }
        return null;
    }

    /** Asks the stack to drop its cached services (a hidden BluetoothGatt method). */
    public void refreshDevice(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection == null) {
            return;
        }
        try {
            BluetoothGatt.class.getMethod("refresh").invoke(connection.gatt);
        } catch (Exception e) {
            BleLog.logVerbose("refreshDevice: " + e);
        }
    }

    public void writeData(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                          BleWriteCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(-1, "not connected or no characteristic " + characteristicUuid));
            return;
        }
        connection.writeCallback = callback;
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailure(new BleException(-1, "writeCharacteristic failed"));
        }
    }

    public void setNotifyCallback(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                                  final BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(-1, "notify not available on " + characteristicUuid));
            return;
        }
        connection.notifyCallback = callback;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotifySuccess();
                }
            });
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            callback.onNotifyFailure(new BleException(-1, "writeDescriptor failed"));
        }
    }

    /** Turns notifications on again without a callback. */
    public boolean enableNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        return characteristic != null && connection.gatt.setCharacteristicNotification(characteristic, true);
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid,
                                                              String characteristicUuid) {
        if (connection == null || !connection.ready) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /** One GATT client: its state and the callbacks of the calls made on it. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean ready;
        boolean activeDisconnect;
        BleWriteCallback writeCallback;
        BleNotifyCallback notifyCallback;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            gatt.disconnect();
                        }
                        return;
                    }
                    if (newState != BluetoothProfile.STATE_DISCONNECTED || connections.get(device.getMac()) != Connection.this) {
                        return;
                    }
                    connections.remove(device.getMac());
                    gatt.close();
                    if (ready) {
                        ready = false;
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    } else {
                        callback.onConnectFail(device, new BleException(status, "connection failed"));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        ready = true;
                        callback.onConnectSuccess(device, gatt, status);
                    } else {
                        gatt.disconnect();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] written = characteristic.getValue();
            final BleWriteCallback write = writeCallback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (write == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        write.onWriteSuccess(1, 1, written);
                    } else {
                        write.onWriteFailure(new BleException(status, "write failed"));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyCallback notify = notifyCallback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (notify == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notify.onNotifySuccess();
                    } else {
                        notify.onNotifyFailure(new BleException(status, "enabling notifications failed"));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            final BleNotifyCallback notify = notifyCallback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (notify != null) {
                        notify.onCharacteristicChanged(value);
                    }
                }
            });
        }
    }
}
