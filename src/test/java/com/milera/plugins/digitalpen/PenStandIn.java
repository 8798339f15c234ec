/*
 * Emulates the pen's Bluetooth side for Robolectric tests. The constructor registers a shadow
 * device whose connection interceptor, onConnect, builds the GATT service and wraps the app's
 * callback. Writes from the app pass through that wrapper, which can fail them on demand, records
 * the successful ones and hands them to answer(), whose replies go out through send() like any
 * other notification. Replies and packets are posted to the main looper, so they reach the app
 * only when it runs, and send() needs a connection to have set gatt, app and notify first.
 * frame(), crc() and hex() are static so tests build packets and expected commands the same way.
 */
package com.milera.plugins.digitalpen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the digital pen (a device): a BLE peripheral under Robolectric's Bluetooth shadows
 * with the pen's service 0000fff0 (notify fff2, write fff3). It records the commands written to it,
 * answers the queries as the pen protocol lays them out (reply = command | 0x80, CRC-8 poly 0x07
 * xor-out 0x55) and sends the packets a test gives it.
 */
class PenStandIn {

    /**
     * notifyConnection in onConnect reports the connection under this same address.
     */
    static final String MAC = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, added so the app can enable
     * notifications on fff2.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    /**
     * Hex text of each successful write, in order; failed writes are never added.
     */
    final List<String> commands = new ArrayList<>();
    /**
     * battery, memory, firmwareVersion and firmwareEdition feed the 0x18 answer, so tests can
     * change them before querying.
     */
    int battery = 80;
    int memory = 55;
    /** Firmware 1.6.0 reads as "160": the pen streams coordinates in the second format. */
    int firmwareVersion = 0x60;
    int firmwareEdition = 1;
    /** The next writes that fail (GATT failure) and do not reach the pen. */
    int failWrites;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    /**
     * Runs connection events and notifications on the main thread, in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    PenStandIn(String name) {
        device = ShadowBluetoothDevice.newInstance(MAC);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        // The interceptor calls onConnect when the app opens a GATT connection to this device.
        shadow.setGattConnectionInterceptor(this::onConnect);
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // The app's own callback is kept and the shadow's replaced with a wrapper that forwards
        // each event, so writes are seen before the app hears of them.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The written bytes are copied first, so the recorded and answered command is a
                // snapshot of this write.
                byte[] command = characteristic.getValue().clone();
                // While failWrites is positive, each write is reported as GATT_FAILURE and neither
                // recorded nor answered; a value of 1 fails just the next write.
                if (failWrites > 0) {
                    failWrites--;
                    app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                // The app hears of the success before the command is recorded; answer() posts its
                // reply, so it arrives after this callback returns.
                app.onCharacteristicWrite(g, characteristic, status);
                commands.add(hex(command));
                answer(command);
            }
        });
        // The connection is reported on a later looper turn, after the interceptor has returned.
        handler.post(() -> shadow.notifyConnection(MAC));
    }

    /** Makes the pen visible to BLE scans. */
    void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A scan result with RSSI -50 and no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void answer(byte[] command) {
        // command[1] is the byte after the 0x02 header; commands not listed, such as 0x15, get no
        // reply.
        switch (command[1]) {
            case 0x14: // serial number
                send(frame(0x94, "TD602A00012345".getBytes()));
                break;
            case 0x18: // battery, memory, offline data length, firmware and hardware versions
                // Ten-byte payload: battery, memory, four zero bytes, firmware version and
                // edition, then two fixed bytes.
                send(frame(0x98, new byte[]{(byte) battery, (byte) memory, 0, 0, 0, 0,
                        (byte) firmwareVersion, (byte) firmwareEdition, 0x10, 1}));
                break;
            case 0x10: // realtime (hover) mode on
            case 0x12: // realtime mode off
            case 0x17: // delete the offline memory
                // An empty reply whose command is the request with its top bit set: 0x10 is
                // answered as 0x90.
                send(frame(command[1] | 0x80, new byte[0]));
                break;
            default:
                break;
        }
    }

    /** Notifies one packet to the app, as the pen does. */
    void send(final byte[] packet) {
        handler.post(() -> {
            // The packet is put on the characteristic before the callback, so the app finds it on
            // the characteristic it is handed.
            notify.setValue(packet);
            app.onCharacteristicChanged(gatt, notify);
        });
    }

    /** 02, command, payload length, payload, CRC. */
    static byte[] frame(int command, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(command);
        // The payload length takes a single byte.
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        byte[] body = out.toByteArray();
        // The CRC covers header, command, length and payload and is appended last.
        out.write(crc(body, body.length));
        return out.toByteArray();
    }

    /**
     * length lets a caller cover a prefix, as the acknowledgement test does with 4. Each byte is
     * xored into the register, then shifted out most significant bit first and masked to 8 bits;
     * empty input yields 0x55, and 02 14 00 yields 0x80, completing the serial-number query
     * 02140080.
     */
    static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc ^ 0x55;
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 prints as FF.
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }
}
