/*
 * Keeps the state of one connected BLE pen and turns its notification frames into strokes, device
 * info and firmware-update steps. Outgoing commands are hex strings posted as MSG_QUEUE_WRITE to a
 * main-looper handler, which appends them to pendingWrites. A write starts when that list had been
 * empty, and the write callback removes the head on success and writes the next, so queued
 * commands go out one after another. Incoming frames reach handleBleData through the notify
 * callback, are CRC-checked and dispatched on their command byte to parsers that update shared
 * fields (package and frame numbers, pen time, page address, offline progress) and report through
 * PenCallback. bindPen must run first, since it creates the queues and callbacks both paths use
 * and then requests notifications. A firmware update downloads packages, puts the pen into boot
 * mode, reconnects by the saved MAC and streams each package, moving on as the pen replies.
 */
package com.hw.hanvonpentech;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.PenCoordinate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Single shared instance holding the pen session: connection target, write queue, packet-order
 * bookkeeping, current stroke state and firmware-update progress. The send, parse and update paths
 * all read and write these fields, and bindPen resets them for a new pen.
 */
public class PenStreamManager {
    /**
     * Created eagerly; getInstance builds a new one if this reference is ever set to null.
     */
    private static PenStreamManager instance = new PenStreamManager();
    private static final String TAG = "BlePenStreamManager_tag";
    /**
     * forceNum, penX and penY keep the last decoded point in the second packet format:
     * relative-offset records add to penX and penY, and type-2 records report all three as they
     * stand.
     */
    private int forceNum;
    private int penX;
    private int penY;
    /**
     * Second-format coordinate frames that arrived ahead of nextExpectPackage while gaps were
     * open; they are held here and parsed once the packages before them arrive. Created in
     * bindPen.
     */
    private ConcurrentLinkedQueue<byte[]> pendingDataQueue;
    /**
     * Five-bit package numbers found missing in the second format; sendAckReport lists them so the
     * pen can resend, and each is removed when that package is finally parsed.
     */
    private ConcurrentLinkedQueue<Integer> lostPackageQueue;
    /**
     * Dotted four-field page address decoded from page-address and pen-up records; attached to
     * every PenCoordinate emitted afterwards until the next address arrives.
     */
    private String pageAddress;
    /**
     * Timestamp in epoch milliseconds for the current point: set from a pen-down's seconds counted
     * from BASE_TIME_TEXT, then advanced by 4 ms per unit of each record's time offset.
     */
    private long penTime;
    /**
     * offlineDataTotal is the stored-stroke byte count taken from pen info and offlineDataDone the
     * running count, raised by 8 per record parsed; once done exceeds total, offlineDataPending
     * turns false and total is zeroed so counting stops.
     */
    private int offlineDataTotal;
    private int offlineDataDone;
    private int strokeNum;
    private boolean offlineDataPending;
    private boolean penDown = false;
    private String penSerialNumber;
    /**
     * Block index the pen asks for next while a firmware package is being written, read from a
     * 0xC2 frame.
     */
    private int expectedBlock;
    private ConcurrentLinkedQueue<Integer> unsentQueue;
    /**
     * -1 means no frame seen yet; in first-format point records frame numbers run 0 to 63, and 0
     * after 63 counts as continuous.
     */
    private int lastFrameNum = -1;
    /**
     * -1 means no package seen yet; otherwise the last accepted five-bit package number, 0 to 31.
     */
    private int lastPackageNum = -1;
    private boolean downloading;
    /**
     * Downloaded firmware split into packages, each a SparseArray of hex write commands read with
     * keys 0 up to size()-1; packageIndex says which package is being written.
     */
    private ArrayList<SparseArray<String>> firmwarePackages;
    private int packageIndex;
    private long errorCounter;
    private long frameCounter;
    /**
     * 0 until pen info arrives, then 1 or 2 from the firmware version; handleBleData uses the
     * first-format parser only for 1, so 0 and 2 both go to the second-format parser.
     */
    private int firmwareType = 0;
    private UpdateCallback updateCallback;
    private String firmwareVersionCode;
    private String firmwareVersion;
    private String hardwareVersionCode;
    private String hardwareVersion;
    /**
     * FIFO of hex commands waiting to be written, whose head is the command in flight. It stays
     * null until bindPen creates it, and while null MSG_QUEUE_WRITE drops commands.
     */
    private LinkedList<String> pendingWrites;
    private boolean packageContinuous;
    /**
     * Next package number the second-format parser will accept directly while lostPackageQueue is
     * non-empty; wraps modulo 32.
     */
    private int nextExpectPackage;
    /**
     * Set and cleared by the realtime replies; while true, offline progress is not counted, points
     * never produce an implied pen-down and second-format gap tracking is skipped.
     */
    private boolean realtimeMode;
    /**
     * True from notification success until the first pen-info reply is handled; only in this
     * window does pen info set offlineDataTotal and possibly delay its callbacks.
     */
    private boolean awaitingPenInfo;
    private int memoryNum;
    private int batteryNum;
    private int offlineDataLength;
    /**
     * Set while firmware blocks are re-queued after a 0xC2 request; MSG_WRITE_RETRY does nothing
     * while it is true.
     */
    private boolean writeBusy;
    /**
     * True during the firmware-update reconnect cycle: it lets MSG_RECONNECT proceed, makes a
     * successful notification subscription send enter-boot instead of the normal queries, and
     * makes disconnects of the saved pen schedule reconnects.
     */
    private boolean bootMode = false;
    /**
     * Counts reconnect failures in boot mode; above 3 the update is reported as failed. Reset in
     * bindPen.
     */
    private int reconnectCount = 0;
    /**
     * Key and MAC of the bound pen read back from preferences in handlePenIap; deviceMac is the
     * reconnect target and the filter the reconnect callbacks match against.
     */
    private String deviceKey;
    private String deviceMac;
    private boolean penActive;
    private BleDevice connectedDevice;
    /**
     * Main-looper handler: every queued write, notification setup and reconnect step runs on the
     * main thread in message order.
     */
    private PenMessageHandler handler = new PenMessageHandler(Looper.getMainLooper());
    private PenCallback penCallback;
    private BleWriteCallback writeCallback;
    private BleNotifyCallback notifyCallback;
    /**
     * Message codes for PenMessageHandler; MSG_QUEUE_WRITE only enqueues, while MSG_WRITE_COMMAND
     * performs the BLE write.
     */
    private static final int MSG_WRITE_RETRY = 0;
    private static final int MSG_QUEUE_WRITE = 1;
    private static final int MSG_WRITE_COMMAND = 2;
    private static final int MSG_RECONNECT = 4;
    private static final int MSG_ENABLE_NOTIFY = 3;
    private static final int MSG_CONNECT_DEVICE = 5;
    private static final int MSG_RESERVED_6 = 6;

    /**
     * Parses BASE_TIME_TEXT and formats times for logs; parsing uses the device's default time
     * zone, so the base instant in epoch milliseconds depends on that zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
    /**
     * Pen times travel as seconds counted from this instant; sendSetTime subtracts it and the
     * parsers add it back.
     */
    private static final String BASE_TIME_TEXT = "2018-01-01 00:00:00 000";

    private PenStreamManager() {
    }

    /**
     * The class-level lock guards the null check so two threads cannot both create a replacement
     * instance.
     */
    public static PenStreamManager getInstance() {
        synchronized (PenStreamManager.class) {
            if (instance == null) {
                instance = new PenStreamManager();
            }
        }
        return instance;
    }

    /**
     * Only stops scanning; existing connections are left as they are.
     */
    public void releaseBle() {
        BleManager.getInstance().stopScan();
    }

    public String getConnectedName() {
        return BleManager.getInstance().getConnectedName();
    }

    public boolean enableBle(Context context, byte[] serviceUuids) {
        return BleManager.getInstance().enableBle(context, serviceUuids);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return BleManager.getInstance().isConnected(bleDevice);
    }

    public boolean isMacConnected(String mac) {
        return BleManager.getInstance().isMacConnected(mac);
    }

    public void setDataListener(PenDataListener penDataListener) {
        BleManager.getInstance().setDataListener(penDataListener);
    }

    public void setScanning(boolean scanning) {
        BleManager.getInstance().setScanning(scanning);
    }

    /**
     * Rejects null arguments, then hands over to BleManager; binding the pen and enabling
     * notifications is a separate step through bindPen.
     */
    public void connectDevice(BleDevice bleDevice, BleGattCallback bleGattCallback) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }
        if (bleGattCallback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BleManager.getInstance().connectDevice(bleDevice, bleGattCallback);
    }

    /**
     * TextUtils.isEmpty rejects both null and empty MAC strings.
     */
    public void connectByMac(String address, BleGattCallback bleGattCallback) {
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        if (bleGattCallback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BleManager.getInstance().connectByMac(address, bleGattCallback);
    }

    /**
     * Posts the disconnect to the main-looper handler so it runs after messages already queued
     * there, such as pending writes; the direct call is used only when handler is null.
     */
    public void disconnectDevice(final BleDevice bleDevice) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance().disconnectDevice(bleDevice);
                }
            });
        } else {
            BleManager.getInstance().disconnectDevice(bleDevice);
        }
    }

    /**
     * Same ordering as disconnectDevice, keyed by MAC address.
     */
    public void disconnectMac(final String address) {
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance().disconnectMac(address);
                }
            });
        } else {
            BleManager.getInstance().disconnectMac(address);
        }
    }

    // *************************发出指令********************************

    private static final String CMD_PEN_NAME_QUERY = "020F0040";
    /**
     * Complete command frames written as they are; the prefixes further down are completed at run
     * time by appending payload bytes and a CRC byte.
     */
    private static final String CMD_PEN_DATA_REQUEST = "024201003C";
    private static final String CMD_PEN_STATE_QUERY = "02000083";
    private static final String CMD_DELETE_MEMORY = "021700BF";
    private static final String CMD_SERIAL_NUMBER_QUERY = "02140080";
    private static final String CMD_PEN_TIME_QUERY = "02150095";
    private static final String CMD_ENTER_BOOT = "0208002B";
    private static final String CMD_REALTIME_OFF = "021200FE";
    private static final String CMD_PEN_INFO_QUERY = "0218007C";
    private static final String CMD_RESTART = "020300BC";
    private static final String CMD_REALTIME_ON = "021000D4";
    private static final String CMD_RESERVED_0219 = "02190069";
    private static final String CMD_NAME_PREFIX = "0202";
    private static final String CMD_SET_TIME_PREFIX = "021604";
    // 这是一个回复的命令前缀
    private static final String CMD_ACK_PREFIX = "021F";
    private static final String CMD_UPGRADE_PREFIX = "021A02";
    private static final String CMD_SPP_PREFIX = "021B06";

    private void replayPenLogFromAssets() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream open = BleManager.getInstance().getContext().getAssets().open("pen.txt");
                    InputStreamReader inputStreamReader = new InputStreamReader(open);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String lineTxt = null;
                    while ((lineTxt = bufferedReader.readLine()) != null) {
                        if (lineTxt.contains("onCharacteristicChanged notify: ")) {
                            String s = lineTxt.split("onCharacteristicChanged notify: ")[1];
                            s = s.replace(" ", "");
                            byte[] bytes = HexUtils.hexToBytes(s);
                            Thread.sleep(16);
                            handleBleData(bytes);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Command senders post MSG_QUEUE_WRITE 10 ms later; the handler appends the hex string to
     * pendingWrites, and it is written only after the commands queued before it have been written
     * successfully.
     */
    public void sendPenInfoQuery() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_PEN_INFO_QUERY;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Queued after the pen acknowledges the last firmware package.
     */
    private void sendRestart() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_RESTART;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    public void sendPenTimeQuery() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_PEN_TIME_QUERY;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Queued right before the pen-info query when notifications come up outside boot mode.
     */
    public void sendSerialNumberQuery() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_SERIAL_NUMBER_QUERY;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    public void sendRealtimeOn() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_REALTIME_ON;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    private void sendPenDataRequest() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_PEN_DATA_REQUEST;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    private void sendPenNameQuery() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_PEN_NAME_QUERY;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Sent when a firmware download finishes and again when notifications come up with bootMode
     * set after the reconnect.
     */
    private void sendEnterBoot() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_ENTER_BOOT;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Queued after page location 2 in handleAppLocation, after a name reply with a positive length
     * and after an unrecognised write-result status.
     */
    private void sendPenStateQuery() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_PEN_STATE_QUERY;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    public void sendRealtimeOff() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_REALTIME_OFF;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    public void sendDeleteMemory() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        msg.obj = CMD_DELETE_MEMORY;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Encodes the seconds elapsed since BASE_TIME_TEXT, plus one, as four little-endian bytes
     * after the set-time prefix, then appends a CRC of prefix and payload. A ParseException leaves
     * nothing queued.
     */
    public void sendSetTime(long timeMillis) {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        StringBuffer stringBuffer = new StringBuffer();

        try {
            Date parse = dateFormat.parse(BASE_TIME_TEXT);
            // Integer division drops the milliseconds before the one is added: for timeMillis 300
            // 500 ms after the base, 300500 / 1000 + 1 = 301 seconds.
            long secondsSinceBase = (timeMillis - parse.getTime()) / 1000 + 1;
            byte[] temp = new byte[4];
            // Lowest byte first: 301 = 0x012D becomes bytes 2D 01 00 00; anything above 32 bits is
            // cut off.
            for (int i = 0; i < temp.length; i++) {
                long kk = secondsSinceBase & 0xff;
                temp[i] = new Long(kk).byteValue();
                secondsSinceBase >>= 8;
            }
            String secondsHex = HexUtils.bytesToHex(temp, false);

            // 数据计算校验
            CrcCalculator crcCalculator = new CrcCalculator(CrcParams.DEFAULT);
            String sourceData = CMD_SET_TIME_PREFIX + secondsHex;
            byte[] srcByte = HexUtils.hexToBytes(sourceData);
            // The CRC is taken over the decoded bytes of prefix plus payload, not over the hex
            // text.
            long calculate = crcCalculator.calculate(srcByte, 0, srcByte.length);
            String s = Long.toHexString(calculate);
            // Pads a single-digit hex result so the CRC fills a whole byte, so 0xA becomes "0a".
            if (s.length() == 1) {
                s = "0" + s;
            }
            stringBuffer.append(sourceData).append(s);

            msg.obj = stringBuffer.toString();
            if (handler != null) {
                handler.sendMessageDelayed(msg, 10);
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }

    private void setPenName(String penName) {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        StringBuffer stringBuffer = new StringBuffer();
        String charToHex = HexUtils.textToHex(penName);
        int len = penName.length();
        String hexLen = "0" + len;
        String sourceData = CMD_NAME_PREFIX + hexLen + charToHex;

        // 数据计算校验
        CrcCalculator crcCalculator = new CrcCalculator(CrcParams.DEFAULT);
        byte[] srcByte = HexUtils.hexToBytes(sourceData);
        long calculate = crcCalculator.calculate(srcByte, 0, srcByte.length);
        String s = Long.toHexString(calculate);
        if (s.length() == 1) {
            s = "0" + s;
        }
        stringBuffer.append(sourceData).append(s);

        msg.obj = stringBuffer.toString();
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * 设置SPP参数，每个参数按两字节小端发送
     */
    private void setSppParams(int paramsFirst, int paramsSecond, int paramsThird) {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        byte[] temp1 = new byte[2];
        for (int i = 0; i < temp1.length; i++) {
            int kk = paramsFirst & 0xff;
            temp1[i] = new Integer(kk).byteValue();
            paramsFirst >>= 8;
        }

        byte[] temp2 = new byte[2];
        for (int i = 0; i < temp2.length; i++) {
            int kk = paramsSecond & 0xff;
            temp2[i] = new Integer(kk).byteValue();
            paramsSecond >>= 8;
        }

        byte[] temp3 = new byte[2];
        for (int i = 0; i < temp3.length; i++) {
            int kk = paramsThird & 0xff;
            temp3[i] = new Integer(kk).byteValue();
            paramsThird >>= 8;
        }

        String param1 = HexUtils.bytesToHex(temp1, false);
        String param2 = HexUtils.bytesToHex(temp2, false);
        String param3 = HexUtils.bytesToHex(temp3, false);
        // 数据计算校验
        CrcCalculator crcCalculator = new CrcCalculator(CrcParams.DEFAULT);
        byte[] srcByte = HexUtils.hexToBytes(CMD_SPP_PREFIX + param1 + param2 + param3);
        long calculate = crcCalculator.calculate(srcByte, 0, srcByte.length);
        String s = Long.toHexString(calculate);
        if (s.length() == 1) {
            s = "0" + s;
        }
        msg.obj = CMD_SPP_PREFIX + param1 + param2 + param3 + s;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 10);
        }
    }

    //*************************接受数据的回调********************************

    class PenMessageHandler extends Handler {

        PenMessageHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Writes the command bytes to characteristic fff3 of service fff0; writeCallback's
                // success handler then removes this command from pendingWrites and starts the next
                // one.
                case MSG_WRITE_COMMAND:
                    final String value = (String) msg.obj;
                    BleManager.getInstance().writeData(connectedDevice,
                            "0000fff0-0000-1000-8000-00805f9b34fb",
                            "0000fff3-0000-1000-8000-00805f9b34fb",
                            HexUtils.hexToBytes(value), writeCallback);
                    // Compares the first two bytes (four hex digits) with the data-request
                    // command; a match clears writeBusy.
                    if (value.startsWith(CMD_PEN_DATA_REQUEST.substring(0, 4))) {
                        writeBusy = false;
                        Message retryMsg = Message.obtain();
                        retryMsg.what = MSG_WRITE_RETRY;
                        retryMsg.obj = value;
                    }
                    break;
                // Appends the command; only when it became the sole entry, so nothing is in
                // flight, is a write started at once, otherwise onWriteSuccess reaches it in turn.
                // With pendingWrites null the command is dropped.
                case MSG_QUEUE_WRITE:
                    String write = (String) msg.obj;
                    if (pendingWrites != null) {
                        pendingWrites.add(write);
                        if (pendingWrites.size() == 1) {
                            Message cmd = Message.obtain();
                            cmd.what = MSG_WRITE_COMMAND;
                            cmd.obj = write;
                            sendMessageDelayed(cmd, 1);
                        }
                    }
                    break;
                case MSG_WRITE_RETRY:
                    // Re-writes the given command only while writeBusy is false;
                    // handleExpectedBlock sets writeBusy and removes pending retries.
                    if (!writeBusy) {
                        String lastcmd = (String) msg.obj;
                        Message cmd = Message.obtain();
                        cmd.what = MSG_WRITE_COMMAND;
                        cmd.obj = lastcmd;
                        sendMessageDelayed(cmd, 1);
                    }
                    break;
                case MSG_ENABLE_NOTIFY:
                    // Subscribes to characteristic fff2 of service fff0 with notifyCallback, whose
                    // success starts the serial and info queries, or enter-boot in boot mode.
                    BleManager.getInstance().setNotifyCallback(
                            connectedDevice,
                            "0000fff0-0000-1000-8000-00805f9b34fb",
                            "0000fff2-0000-1000-8000-00805f9b34fb",
                            notifyCallback);
                    break;
                case MSG_CONNECT_DEVICE:
                    // Reconnect by MAC during the firmware-update cycle; the callbacks below react
                    // only to the saved deviceMac.
                    String mac = (String) msg.obj;
                    if (mac != null) {
                        BleManager.getInstance().connectByMac(mac,
                                new BleGattCallback() {
                                    @Override
                                    public void onStartConnect() {
                                    }

                                    @Override
                                    public void onConnectSuccess(BleDevice bleDevice,
                                                                 BluetoothGatt gatt, int status) {
                                        // Waits 5 s before enabling notifications on the new link
                                        // and keeps bootMode set, so onNotifySuccess sends
                                        // enter-boot. Nothing happens if no PenCallback is bound.
                                        if (penCallback != null) {
                                            PenMessageHandler.this.sendEmptyMessageDelayed(MSG_ENABLE_NOTIFY, 5000);
                                            bootMode = true;
                                        }
                                    }

                                    @Override
                                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                                        // Failures and boot-mode disconnects share reconnectCount:
                                        // the fourth reports failure code 2, earlier ones
                                        // disconnect and schedule MSG_RECONNECT in 3 s.
                                        if (bleDevice.getMac().equals(deviceMac)) {
                                            reconnectCount++;
                                            if (reconnectCount > 3) {
                                                updateCallback.onFailure(2, "进入boot并重启重连失败");
                                            } else {
                                                disconnectDevice(bleDevice);
                                                handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice,
                                                               BluetoothGatt gatt, int status) {
                                        // Handled only while bootMode is set, so ordinary
                                        // disconnects of the same pen do not trigger reconnects.
                                        if (bleDevice.getMac().equals(deviceMac) && bootMode) {
                                            disconnectDevice(bleDevice);
                                            reconnectCount++;
                                            if (reconnectCount > 3) {
                                                updateCallback.onFailure(2, "进入boot并重启重连失败");
                                            } else {
                                                handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                                            }
                                        }
                                    }
                                });
                    }
                    break;
                case MSG_RECONNECT:
                    // A stale reconnect is ignored once bootMode has been cleared, for example
                    // after page location 2 or a restart reply of 0x06.
                    if (!bootMode) {
                        return;
                    }
                    // Stops any scan, then connects to deviceMac 500 ms later through
                    // MSG_CONNECT_DEVICE.
                    BleManager.getInstance().stopScan();
                    Message connectMsg = Message.obtain();
                    connectMsg.what = MSG_CONNECT_DEVICE;
                    connectMsg.obj = deviceMac;

                    handler.sendMessageDelayed(connectMsg, 500);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Realtime flag handlers: replies 0x99 and 0x92 clear the flag and 0x90 sets it.
     */
    private void handleRealtimeOff(byte[] penData) {
        realtimeMode = false;
    }

    private void handleRealtimeOn(byte[] penData) {
        realtimeMode = true;
    }

    private void handleAppLocation(byte[] penData) {
        // Frames must be at least five bytes here, so the location byte at index 3 sits ahead of
        // the CRC byte.
        if (penData.length < 5) {
            BleLog.logVerbose("ignore handleAppLocation payloadDataLength<5");
            return;
        }
        // 位置
        int location = (penData[3] & 0xff);
        // Location 1 starts firmware writing from the first package; location 2 ends boot mode and
        // asks for pen state.
        if (location == 1) {
            packageIndex = 0;
            sendFirmwarePackage(packageIndex);
        } else if (location == 2) {
            bootMode = false;
            sendPenStateQuery();
        }
    }

    private synchronized void handleActiveReport(byte[] penData) {
        // 04 断开蓝牙连接
        // 01 设备启动
        if (penData.length < 4 || penData.length < penData[2] + 4) {
            BleLog.logVerbose("ignore handleActiveReport payloadDataLength<payloadLength+4");
            return;
        }
        byte status = penData[3];
        // Status 4 drops the connection, 5 and 8 go to onPenStatus, 1 is only logged and the rest
        // are ignored.
        switch (status) {
            case (byte) 1:
                // 设备启动
                BleLog.logVerbose("handleActiveReport: 设备启动");
                break;
            case (byte) 4:
                // 中断连接
                BleLog.logVerbose("handleActiveReport: 断开蓝牙连接");
                disconnectDevice(connectedDevice);
                break;
            case (byte) 5:
                penCallback.onPenStatus(5);
                break;
            case (byte) 8:
                penCallback.onPenStatus(8);
                break;
            default:
                break;
        }
    }

    // 获取笔状态
    private void handlePenStatus(byte[] penData) {
        // Passes the status byte at index 3 to onPenStatus; as a signed byte, values above 0x7F
        // arrive negative.
        if (penData.length < 4) {
            BleLog.logVerbose("ignore handlePenStatus payloadDataLength<4");
            return;
        }
        byte status = penData[3];
        penCallback.onPenStatus(status);
    }

    // 获取设备电量内存
    private void handlePenInfoData(byte[] penData) {
        // Info payload: battery, free memory, four-byte little-endian offline data length, two
        // firmware-version bytes and two hardware-version bytes, ten in all. Payload length 0x0a
        // puts them at index 3, 0x0c at index 5.
        synchronized (this) {
            if (penData.length < 4 || penData.length < penData[2] + 4) {
                BleLog.logVerbose("ignore handleActiveReport payloadDataLength<payloadLength+4");
                return;
            }
            int position = 0;
            if (penData[2] == 0x0a) {
                position = 3;
            } else if (penData[2] == 0x0c) {
                position = 5;
            }
            if (!hasBytes(penData, position, 10)) {
                BleLog.logVerbose("ignore handPenInfoData payloadDataLength<position+10");
                return;
            }

            BleLog.logVerbose("handPenInfoData: " + HexUtils.bytesToHex(penData, true));

            // 电量
            batteryNum = (penData[position++] & 0xff);
            if (batteryNum > 100 || batteryNum < 0) {
                batteryNum = 0;
            }
            memoryNum = (penData[position++] & 0xff);  // 剩余内存空间


            // Little-endian: bytes 00 10 00 00 give 4096.
            int tpl = penData[position++] & 0xff;
            int tpm = (penData[position++] & 0xff) << 8;
            int tph = (penData[position++] & 0xff) << 16;
            int tph2 = (penData[position++] & 0xff) << 24;
            offlineDataLength = tpl + tpm + tph + tph2;// 离线笔迹的大小

            // The progress total is taken only on the first info reply after notifications come up
            // and only before any records have been counted.
            if (awaitingPenInfo && offlineDataDone == 0) {
                offlineDataTotal = offlineDataLength;
            }

            // 主版本号与次版本号在同一字节的高低4位
            int versionMain = (penData[position] & 0xf0) >> 4;
            int versionLow = (penData[position++] & 0x0f);
            int verfionEdition = (penData[position++] & 0xff);// 编译版本号
            // 软件版本
            firmwareVersion = verfionEdition + "." + versionMain + "." + versionLow;
            firmwareVersionCode = "" + verfionEdition + versionMain + versionLow;
            // The code is compared as concatenated digits, not as a version: "123" is below 160 so
            // firmwareType becomes 1, while build 16, main 0, minor 5 gives "1605" and type 2.
            long  firmwareVersionInt = Integer.parseInt(firmwareVersionCode);
            if (firmwareVersionInt >= 160) {
                firmwareType = 2;
            } else {
                firmwareType = 1;
            }

            // Hardware version uses the same packing from the next two bytes; position is not
            // advanced past them.
            int cpuVersionMain = (penData[position] & 0xf0) >> 4;// 硬件版本
            int cpuVersionLow = (penData[position] & 0x0f);
            int cpuVersionEdition = (penData[position + 1] & 0xff);
            hardwareVersion = new StringBuffer().append(cpuVersionEdition)
                    .append(".").append(cpuVersionMain).append(".").append(cpuVersionLow).toString();
            hardwareVersionCode = new StringBuffer().append(cpuVersionEdition)
                    .append(cpuVersionMain).append(cpuVersionLow).toString();

            // On the first info reply from a connected pen whose code is not 132, BleManager
            // refreshes the device and the callbacks run 300 ms later, reading the fields as they
            // are then; otherwise they run at once. Both paths clear awaitingPenInfo.
            if (Integer.parseInt(firmwareVersionCode) != 132 &&
                    BleManager.getInstance().isConnected(connectedDevice) &&
                    awaitingPenInfo
            ) {
                BleManager.getInstance().refreshDevice(connectedDevice);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        penCallback.onDeviceInfo(hardwareVersion, firmwareVersion, penSerialNumber);
                        penCallback.onMemoryInfo(batteryNum, memoryNum, offlineDataLength);
                    }
                }, 300);
                awaitingPenInfo = false;
            } else {
                penCallback.onDeviceInfo(hardwareVersion, firmwareVersion, penSerialNumber);
                penCallback.onMemoryInfo(batteryNum, memoryNum, offlineDataLength);

                BleLog.logVerbose("handPenInfoData: batteryNum-->" + batteryNum
                        + "   memoryNum" + memoryNum
                        + "    offLineDataLength" + offlineDataLength);
                awaitingPenInfo = false;
            }
        }
    }

    // 查询笔SN号
    private void handlePenSerialNumber(byte[] penData) {
        // Serial text runs from index 3 up to the byte before the CRC, each byte taken as one
        // char, so an 18-byte frame yields 14 characters.
        if (penData.length < 18) {
            BleLog.logVerbose("ignore handDelectMemoryResult payloadDataLength<18");
            return;
        }
        int position = 3;
        StringBuilder stringBuffer = new StringBuilder();
        for (int i = position; i < penData.length - 1; i++) {
            int tem = penData[i] & 0xff;
            char byte2Char = (char) tem;
            stringBuffer.append(byte2Char);
        }
        penSerialNumber = stringBuffer.toString();
    }

    /**
     * A positive length byte at index 2 leads to a pen state query; frames under four bytes are
     * ignored.
     */
    private void handlePenName(byte[] penData) {
        if (penData == null) {
            return;
        }
        int dataLength = penData.length;
        if (penData.length < 4) {
            BleLog.logVerbose("ignore handlePenName payloadDataLength<4");
            return;
        }
        int position = 3;
        StringBuilder stringBuffer = new StringBuilder();
        if (penData[2] > 0) {
            for (int i = position; i < dataLength - 1; i++) {
                int tem = penData[i] & 0xff;
                char byte2Char = (char) tem;
                stringBuffer.append(byte2Char);
            }
            sendPenStateQuery();
        }
    }

    /**
     * Write-result status at index 3: 0x06 acknowledges the current package, 0x0F fails the update
     * with code 4, anything else triggers a state query.
     */
    private void handlePenWriteResult(final byte[] penData) {
        if (penData.length < 5) {
            BleLog.logVerbose("ignore handlePenWriteResult payloadDataLength<5");
            return;
        }
        int position = 3;

        int tem = penData[position++] & 0xff;
        if (tem == 0x06) {
            // With 3 packages, an ack at index 0 sends package 1; an ack at index 2 moves
            // packageIndex to 3, reports 100 % and queues restart.
            if (packageIndex == firmwarePackages.size() - 1) {
                // 最后一个包升级完成
                BleLog.logVerbose("updata last package restart application");
                packageIndex++;
                updateCallback.onResult(4, "4、笔端重启", 100);
                sendRestart();
            } else {
                if (packageIndex < firmwarePackages.size() - 1) {
                    packageIndex++;
                    sendFirmwarePackage(packageIndex);
                    BleLog.logVerbose("updata package position: " + packageIndex);
                }
            }
        } else if (tem == 0x0F) {
            updateCallback.onFailure(4, "OTA升级失败");
        } else {
            sendPenStateQuery();
        }
    }

    /**
     * Memory cleared on the pen: total and pending flag are reset so later records stop counting
     * progress; offlineDataDone is kept.
     */
    private void handleDeleteMemoryResult(final byte[] penData) {
        if (penData.length < 3 || penData.length < penData[2] + 4) {
            BleLog.logVerbose("ignore handDelectMemoryResult payloadDataLength<payloadLength+4");
            return;
        }
        offlineDataTotal = 0;
        offlineDataPending = false;
    }

    /**
     * The reply carries seconds since BASE_TIME_TEXT, four bytes little-endian from index 3; bytes
     * 3C 00 00 00 give 60 s, i.e. the base plus 60 000 ms.
     */
    private void handleGetPenRtc(byte[] penData) {
        //笔上报当前设备本地时间
        if (penData.length < 7 || penData.length < penData[2] + 4) {
            BleLog.logVerbose("ignore handGetPenRTC payloadDataLength<payloadLength+4");
            return;
        }
        int position = 3;
        long tpl = penData[position++] & 0xff;
        long tpm = (penData[position++] & 0xff) << 8;
        long tph = (penData[position++] & 0xff) << 16;
        long tph2 = (penData[position++] & 0xff) << 24;

        penTime = (tpl + tpm + tph + tph2) * 1000;

        try {
            Date parse = dateFormat.parse(BASE_TIME_TEXT);
            penTime += parse.getTime();
            penCallback.onPenTime(penTime);
            BleLog.logVerbose("handleCoordDataV1: get formatTime" + (dateFormat.format(new Date(penTime))));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Status 0 at index 3 means the clock was set; either outcome is only logged.
     */
    private void handleSetPenRtcResult(byte[] penData) {
        if (penData.length < 4 || penData.length < penData[2] + 4) {
            BleLog.logVerbose("ignore handSetPenRTCResult payloadDataLength<payloadLength+4");
            return;
        }
        int position = 3;
        int tem = penData[position] & 0xff;
        if (tem == 0) {
            BleLog.logVerbose("handSetPenRTCResult: 设置时间成功");
        } else {
            BleLog.logVerbose("handSetPenRTCResult: 设置时间失败");
        }
    }

    /**
     * Begins the boot-mode reconnect: reloads the key and MAC saved by bindPen, drops the link,
     * sets bootMode and schedules MSG_RECONNECT in 1 s. The chain then runs MSG_CONNECT_DEVICE, a
     * 5 s wait, notification setup and enter-boot.
     */
    private void handlePenIap(final byte[] penData) {
        if (penData.length < 4) {
            BleLog.logVerbose("ignore handlePenIAP payloadDataLength<4");
            return;
        }
        deviceKey = PrefsStore.getInstance(BleManager.getInstance().getContext()).getString("bleDeviceKey");
        deviceMac = PrefsStore.getInstance(BleManager.getInstance().getContext()).getString("bleDeviceMac");
        disconnectDevice(connectedDevice);
        bootMode = true;
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 1000);
    }

    /**
     * Entry point for every notification. A frame is three leading bytes, the payload and one CRC
     * byte; the CRC of all but the last byte must equal that byte or the frame is dropped. The
     * command byte at index 1 picks the handler. The parsers lock the same object, which is
     * allowed because Java monitors are reentrant.
     */
    private synchronized void handleBleData(byte[] penData) {
        if (penData.length < 2) {
            BleLog.logVerbose("ignore handleBLEData penData.length < 2");
            return;
        }
        CrcCalculator crcCalculator = new CrcCalculator(CrcParams.DEFAULT);
        long calculate = (crcCalculator.calculate(penData, 0, penData.length - 1));
        int srcCrc = penData[penData.length - 1] & 0xff;
        if (srcCrc != calculate) {
            BleLog.logVerbose("ignore handleBLEData: crc-->" + calculate +
                    "         srcCrc-->" + srcCrc);
            return;
        }

        // 按命令字分发
        int position = 1;
        int tem = penData[position++] & 0xff;
        switch (tem) {
            // Block request during firmware writing.
            case 0xC2:
                handleExpectedBlock(penData);
                break;
            case 0x9F:
                // 0x9F and 0xDF both carry coordinates; 0xDF also needs an acknowledgement, sent
                // here for the first format and inside handleCoordDataV2 for the second.
                if (firmwareType == 1) {
                    handleCoordDataV1(penData);
                } else {
                    handleCoordDataV2(penData);
                }
                break;
            case 0xDF:
                if (firmwareType == 1) {
                    handleCoordDataV1(penData);
                    sendAckReport();
                } else {
                    handleCoordDataV2(penData);
                }
                break;
            case 0x98://电量内存信息
                handlePenInfoData(penData);
                break;
            case 0x95:
                handleGetPenRtc(penData);
                break;
            case 0x96:
                handleSetPenRtcResult(penData);
                break;
            case 0x99:
                handleRealtimeOff(penData);
                break;
            case 0x9b:
                handlePenStatus(penData);
                break;
            case 0x9c:// 设备主动通知app
                handleActiveReport(penData);
                break;
            case 0x88:
                handleAppLocation(penData);
                break;
            case 0x94:
                handlePenSerialNumber(penData);
                break;
            case 0x97:
                handleDeleteMemoryResult(penData);
                break;
            case 0x82:
                handlePenWriteResult(penData);
                break;
            case 0x80:
                handlePenIap(penData);
                break;
            case 0x8f:
                handlePenName(penData);
                break;
            case 0x90:
                handleRealtimeOn(penData);
                break;
            case 0x92:
                handleRealtimeOff(penData);
                break;
            case 0x83:
                handlePenRestart(penData);
                break;
            default:
                break;
        }
    }

    /**
     * Sent by the pen after restart; the link is dropped either way. Status 0x06 ends boot mode
     * and reports code 0 through updateCallback.onFailure, plus a report of version and serial
     * when both are known; other statuses report code 4.
     */
    private void handlePenRestart(byte[] penData) {
        //RSP_PEN_INTERNAL STATUS =0x83,
        // 06 OTA升级成功
        if (penData.length < 5) {
            BleLog.logVerbose("ignore handlePenReStart payloadDataLength<5");
            return;
        }

        int position = 3;

        int tem = penData[position++] & 0xff;
        disconnectDevice(connectedDevice);
        if (tem == 0x06) {
            bootMode = false;
            BleLog.logVerbose("OTA升级成功");
            updateCallback.onFailure(0, "OTA升级成功");
            if (!TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(penSerialNumber)) {
                UpdateManager.reportPenRestart(firmwareVersion, penSerialNumber);
            }
        } else {
            BleLog.logVerbose("OTA升级失败");
            updateCallback.onFailure(4, "OTA升级失败");
        }
    }

    /**
     * Ack payload: a count byte (lost packages plus one, five bits), the next package number
     * lastPackageNum + 1 (five bits), each lost number, then the CRC. With lastPackageNum 7 and
     * lost {3, 5} the text before the CRC is 021F03080305.
     */
    private void sendAckReport() {
        Message msg = Message.obtain();
        msg.what = MSG_QUEUE_WRITE;
        StringBuffer stringBuffer = new StringBuffer();

        String packageNum = Integer.toHexString(((lastPackageNum + 1) & 0x1F));

        if (packageNum.length() == 1) {
            packageNum = "0" + packageNum;
        }
        CrcCalculator crcCalculator = new CrcCalculator(CrcParams.DEFAULT);
        if (lostPackageQueue != null) {
            // Masking to five bits wraps a count of 32 to 0.
            int lostPackageNum = (byte) (lostPackageQueue.size() + 1) & 0x1F;
            String lostPackageSize = Integer.toHexString(lostPackageNum);
            if (lostPackageSize.length() == 1) {
                lostPackageSize = "0" + lostPackageSize;
            }
            stringBuffer.append(CMD_ACK_PREFIX).append(lostPackageSize).append(packageNum);
            for (Integer num :
                    lostPackageQueue) {
                String num10 = Integer.toHexString(num & 0x1F);
                if (num10.length() == 1) {
                    num10 = "0" + num10;
                }
                stringBuffer.append(num10);
            }
        } else {
            // With no lost-package queue yet, the count byte is 01 and no numbers follow.
            String lostNum = Integer.toHexString(1);
            if (lostNum.length() == 1) {
                lostNum = "0" + lostNum;
            }
            stringBuffer.append(CMD_ACK_PREFIX).append(lostNum).append(packageNum);
        }
        byte[] srcByte = HexUtils.hexToBytes(stringBuffer.toString());
        long calculate = crcCalculator.calculate(srcByte, 0, srcByte.length);
        String s = Long.toHexString(calculate);
        if (s.length() == 1) {
            s = "0" + s;
        }
        stringBuffer.append(s);
        msg.obj = stringBuffer.toString();

        if (handler != null) {
            handler.sendMessageDelayed(msg, 1);
        }

    }

    /**
     * True when count bytes exist from offset; written as offset <= length - count so the sum
     * cannot overflow. For a 10-byte array, offset 4 allows count 6 but not 7.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * First-format coordinates. Byte 3 holds the package number in its high five bits and the type
     * of the first record in its low three, so records start at index 3. Each record's low three
     * bits select its kind and fix how far position moves.
     */
    private void handleCoordDataV1(byte[] penData) {
        synchronized (this) {
            // Normally already set at field initialisation.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
            }
            if (penData.length < 4) {
                BleLog.logVerbose("ignore handleCoordDataV1 payloadDataLength<4");
                return;
            }
            int payloadLength = penData[2];
            if (penData.length < payloadLength + 4) {
                BleLog.logVerbose("ignore handleCoordDataV1 payloadDataLength<payloadLength+4");
                return;
            }
            // Byte 0x4C gives package 9 and, in its low bits, a point record (4).
            int currentPackageNum = (penData[3] & 0xff) >> 3;

            // An out-of-sequence package is only logged and is still parsed.
            if ((lastPackageNum + 1) % (0b00100000) != currentPackageNum) {
                BleLog.logVerbose("ignore handleCoordDataV1" +
                        " lastPackageNum -->" + lastPackageNum +
                        "   currentPackageNum-->" + currentPackageNum
                );
            }


            // An exact repeat of the last package is dropped without parsing.
            if (lastPackageNum == currentPackageNum) {
                BleLog.logVerbose("ignore handleCoordDataV1 mPackageNum == packageNum  重复询问" + currentPackageNum);
                return;
            }
            lastPackageNum = currentPackageNum;

            int position = 3;
            // The loop ends when position reaches the signed payload length byte.
            while (position < payloadLength) {
                int dataPosition = position + 1;
                // Progress is counted per record: with total 16, the first two records raise done
                // to 8 and 16 with pending true, and the third makes 24, pending false and total
                // 0.
                if (offlineDataTotal > 0 && !realtimeMode) {
                    offlineDataDone += 8;
                    BleLog.logVerbose("handleCoordDataV1: offLineDateCurrentSize" + offlineDataDone +
                            "         offLineDataAllSize" + offlineDataTotal);
                    if (offlineDataDone > offlineDataTotal) {
                        offlineDataPending = false;
                    } else {
                        offlineDataPending = true;
                    }
                    if (!offlineDataPending) {
                        offlineDataTotal = 0;
                    }
                }
                switch (penData[position] & 0b00000111) {
                    // Pen-down: stroke number, then four-byte little-endian seconds since the
                    // base; emits event -26 with no coordinates and advances six bytes.
                    case 1: {
                        // 笔尖落点
                        if (!hasBytes(penData, dataPosition, 5)) {
                            BleLog.logVerbose("ignore handleCoordDataV1 truncated penDown");
                            return;
                        }
                        strokeNum = penData[dataPosition] & 0xff;

                        int tpl = penData[dataPosition + 1] & 0xff;
                        int tpm = (penData[dataPosition + 2] & 0xff) << 8;
                        int tph = (penData[dataPosition + 3] & 0xff) << 16;
                        int tph2 = (penData[dataPosition + 4] & 0xff) << 24;
                        // Seconds times 1000 as a long; the base is added below to give the
                        // stroke's start time.
                        penTime = (tpl + tpm + tph + tph2) * 1000L;

                        try {
                            Date parse = dateFormat.parse(BASE_TIME_TEXT);
                            penTime += parse.getTime();
                            String formatTime = (dateFormat.format(new Date(penTime)));
                            BleLog.logVerbose("handleCoordDataV1: penDown strokeNum--->" + strokeNum +
                                    "    formatTime" + formatTime);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                        penDown = true;
                        penCallback.onPenData(new PenCoordinate(-26, pageAddress, 0, 0, 0, strokeNum,
                                penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        position += 6;
                        continue;
                    }
                    // Emits event -24 with no coordinates; three-byte step.
                    case 2: {
                        penCallback.onPenData(new PenCoordinate(-24, pageAddress, 0, 0, 0, strokeNum,
                                penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        position += 3;
                        continue;
                    }
                    case 3: {
                        // 设置应用页地址
                        if (!hasBytes(penData, dataPosition, 7)) {
                            BleLog.logVerbose("ignore handleCoordDataV1 truncated pageAddress");
                            return;
                        }
                        byte p1 = penData[dataPosition];
                        byte p2 = penData[dataPosition + 1];
                        byte p3 = penData[dataPosition + 2];
                        byte p4 = penData[dataPosition + 3];
                        byte p5 = penData[dataPosition + 4];
                        byte p6 = penData[dataPosition + 5];
                        byte p7 = penData[dataPosition + 6];
                        pageAddress = String.format("%s.%s.%s.%s",
                                String.valueOf(((p7 & 0x0f) << 8) + (p6 & 0xff)),
                                String.valueOf(((p5 & 0x0f) << 8) + (p4 & 0xff)),
                                String.valueOf(((p2 & 0xf0) >> 4) + ((p3 & 0xff) << 4)),
                                String.valueOf((p1 & 0xff) + ((p2 & 0x0f) << 8)));
                        BleLog.logVerbose("handleCoordDataV1   应用页地址 pageAddres==" + pageAddress);
                        break;
                    }
                    case 4: {
                        // 轨迹信息 正常点
                        if (!hasBytes(penData, dataPosition, 7)) {
                            BleLog.logVerbose("ignore handleCoordDataV1 truncated point");
                            return;
                        }
                        frameCounter++;
                        // Frame numbers are six bits; packageContinuous is true when this frame
                        // follows the previous one, with 0 after 63 counted as continuous.
                        int frameNum = penData[dataPosition] & 0b00111111;// 0-63 6bit
                        if (frameNum == 0) {
                            packageContinuous = (lastFrameNum == 63);
                        } else {
                            packageContinuous = (frameNum == lastFrameNum + 1);
                        }
                        lastFrameNum = frameNum;
                        // Ten-bit force: the top two bits of the first byte plus the next byte
                        // shifted left by two; 0xC5 0x03 gives frame 5 and force 3 + 12 = 15.
                        int force = ((penData[dataPosition] & 0xc0) >> 6)
                                + ((penData[dataPosition + 1] & 0xff) << 2);
                        long offset = penData[dataPosition + 2] & 0xff;

                        // Bytes are swapped into a big-endian buffer, so x = p1 + (p2 << 8) and y
                        // = p3 + (p4 << 8); p1 0x34 and p2 0x12 give x 4660.
                        ByteBuffer buf = ByteBuffer.allocate(8);
                        byte p1 = penData[dataPosition + 3];
                        byte p2 = penData[dataPosition + 4];
                        byte p3 = penData[dataPosition + 5];
                        byte p4 = penData[dataPosition + 6];
                        buf.put(p2);
                        buf.put(p1);
                        buf.put(p4);
                        buf.put(p3);
                        int x_input = buf.getShort(0) & 0xffff;
                        int y_input = buf.getShort(2) & 0xffff;
                        // 时间偏移 * 4 毫秒
                        penTime += offset * 4L;

                        String formatTime = dateFormat.format(new Date(penTime));
                        BleLog.logVerbose("handleCoordDataV1   x=" + x_input
                                + "   y=" + y_input
                                + "   frameNum: ==" + frameNum
                                + "    strokeNum===" + strokeNum
                                + "   forceNum===" + force
                                + " formatTime" + formatTime);

                        // -114 marks an ordinary point; the first point after a pen-up outside
                        // realtime mode is sent as -26 so a stroke starts even when no pen-down
                        // record came.
                        int event_code = -114;
                        if (!penDown && !realtimeMode) {
                            penDown = true;
                            event_code = -26;
                        }

                        penCallback.onPenData(new PenCoordinate(event_code, pageAddress, x_input, y_input, force,
                                strokeNum, penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        break;
                    }
                    // Decode-error record: updates frame continuity, emits -24, then advances time
                    // by its offset before sharing the next case's step.
                    case 5: {
                        // 解码结果错误
                        int frameNum = penData[dataPosition] & 0b00111111;// 0-63 6bit
                        if (frameNum == 0x00) {
                            packageContinuous = (lastFrameNum == 63);
                        } else {
                            packageContinuous = (frameNum == lastFrameNum + 1);
                        }
                        lastFrameNum = frameNum;
                        errorCounter++;
                        String errorMsg = "";
                        byte errorCode = penData[dataPosition + 1];

                        switch (errorCode) {
                            case 1:
                                errorMsg = "解码失败(0)";
                                break;
                            case 2:
                                errorMsg = "解码错误(非0)";
                                break;
                            case 5:
                                errorMsg = "非点阵纸";
                                break;
                        }
                        penCallback.onPenData(new PenCoordinate(-24, pageAddress, 0, 0, 0, strokeNum
                                , penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        long offset = (penData[dataPosition + 2] & 0xff);
                        // 时间偏移 * 4 毫秒
                        penTime += offset * 4L;
                        String formatTime = dateFormat.format(new Date(penTime));
                        BleLog.logVerbose("handleCoordDataV1   errorMsg=" + errorMsg
                                + "   frameNum: ==" + frameNum
                                + "    strokeNum===" + strokeNum
                                + " formatTime" + formatTime);
                        // 与 case 6 共用同一步长
                    }
                    case 6:
                        position += 4;
                        continue;
                    // Pen-up: event -25 is sent before the page address that follows is checked,
                    // so a truncated record still ends the stroke.
                    case 7: {
                        // 笔尖抬起
                        penCallback.onPenData(new PenCoordinate(-25, pageAddress, 0, 0, 0, strokeNum
                                , penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        penDown = false;
                        if (!hasBytes(penData, dataPosition, 7)) {
                            BleLog.logVerbose("ignore handleCoordDataV1 truncated penUp");
                            return;
                        }
                        byte p1 = penData[dataPosition];
                        byte p2 = penData[dataPosition + 1];
                        byte p3 = penData[dataPosition + 2];
                        byte p4 = penData[dataPosition + 3];
                        byte p5 = penData[dataPosition + 4];
                        byte p6 = penData[dataPosition + 5];
                        byte p7 = penData[dataPosition + 6];
                        pageAddress = String.format("%s.%s.%s.%s",
                                String.valueOf(((p7 & 0x0f) << 8) + (p6 & 0xff)),
                                String.valueOf(((p5 & 0x0f) << 8) + (p4 & 0xff)),
                                String.valueOf(((p2 & 0xf0) >> 4) + ((p3 & 0xff) << 4)),
                                String.valueOf((p1 & 0xff) + ((p2 & 0x0f) << 8)));
                        BleLog.logVerbose("handleCoordDataV1   penUp 应用页地址pageAddres==" + pageAddress);
                        break;
                    }
                    // An unknown record kind stops parsing of the rest of the frame.
                    default:
                        return;
                }
                // Page-address, point and pen-up records take eight bytes.
                position += 8;
            }
        }
    }

    /**
     * Second-format coordinates with recovery of lost packages: repeats are dropped or re-acked,
     * gaps go into lostPackageQueue, 0xDF frames are acked, and while gaps are open packages are
     * parsed in package order with early ones buffered in pendingDataQueue.
     */
    private synchronized void handleCoordDataV2(byte[] penData) {
        BleLog.logVerbose("handleCoordDataV2: " + HexUtils.bytesToHex(penData, true));
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        }
        // The payload length is read unsigned here, unlike the first-format parser.
        if (penData.length < 4 || penData.length < (penData[2] & 0xff) + 4) {
            BleLog.logVerbose("ignore handleCoordDataV2 payloadDataLength<payloadLength+4");
            return;
        }

        int currentPackageNum = (penData[3] & 0xff) >> 3;

        // A repeated package is not parsed again, but a repeated 0xDF frame is acknowledged again.
        if (lastPackageNum == currentPackageNum) {
            BleLog.logVerbose("ignore handleCoordDataV2 mPackageNum == packageNum  重复询问" + currentPackageNum);
            int command = penData[1] & 0xff;
            if (command == 0xDF) {
                sendAckReport();
            }
            return;
        }

        // First package after bind: lastPackageNum is seeded one below it, or 31 below 0, so it
        // counts as the expected package.
        if (lastPackageNum == -1) {
            if (currentPackageNum == 0) {
                lastPackageNum = 31;
            } else {
                lastPackageNum = (currentPackageNum - 1) % (0b00100000);
            }

        }

        // 预期下一个包序
        int expectedPackageNum = (lastPackageNum + 1) % (0b00100000);
        // 包序回绕时加32后再比较
        int unwrappedPackageNum = currentPackageNum;
        // Expected is below last only when last is 31, so the current number is lifted by 32 for
        // the comparison.
        if (expectedPackageNum < lastPackageNum) {
            unwrappedPackageNum = currentPackageNum + 32;
        }

        // Outside realtime mode, a package at or after the expected one and at most 16 ahead
        // becomes the new last; with last 5 and current 9, packages 6, 7 and 8 go into
        // lostPackageQueue.
        if (!realtimeMode &&
                expectedPackageNum <= unwrappedPackageNum &&
                currentPackageNum <= expectedPackageNum + 16
        ) {

            if (expectedPackageNum != currentPackageNum) {
                // 把丢包的包序放入缺失的列表
                for (int i = expectedPackageNum; i < unwrappedPackageNum; i++) {
                    int lostNum = i % (0b00100000);
                    if (!lostPackageQueue.contains(lostNum)) {
                        lostPackageQueue.add(lostNum);
                        Iterator<Integer> iterator = lostPackageQueue.iterator();
                        while (iterator.hasNext()) {
                            iterator.next();
                        }
                    }
                }
            }
            lastPackageNum = currentPackageNum;
        }

        // 0xDF frames set lastPackageNum even when the range check rejected them, then send an ack
        // that lists the open gaps.
        int command = penData[1] & 0xff;
        if (command == 0xDF) {
            lastPackageNum = currentPackageNum;
            sendAckReport();
        }

        // No gaps: parse now and expect the following number next.
        if (lostPackageQueue.isEmpty()) {
            parseCoordPayloadV2(penData);
            nextExpectPackage = (currentPackageNum + 1) % (0b00100000);
        } else {
            // With gaps open only the expected package is parsed. Continuing the example, package
            // 9 is buffered; a resent 6 is parsed and leaves the lost list, nextExpectPackage
            // becomes 7, and 9 stays queued.
            if (currentPackageNum == nextExpectPackage) {
                parseCoordPayloadV2(penData);
                if (lostPackageQueue.contains(currentPackageNum)) {
                    lostPackageQueue.remove(Integer.valueOf(currentPackageNum));
                }
                nextExpectPackage = (nextExpectPackage + 1) % (0b00100000);
                // Only the queue head is checked, so buffered packages are released while the head
                // carries the next expected number.
                byte[] bytes = pendingDataQueue.peek();
                if (bytes != null) {
                    int queuedPackageNum = (bytes[3] & 0xff) >> 3;
                    while (nextExpectPackage == queuedPackageNum) {
                        parseCoordPayloadV2(bytes);
                        pendingDataQueue.poll();
                        nextExpectPackage = (nextExpectPackage + 1) % (0b00100000);
                        bytes = pendingDataQueue.peek();
                        if (bytes != null) {
                            queuedPackageNum = (bytes[3] & 0xff) >> 3;
                        } else {
                            break;
                        }

                    }
                }

            } else {
                pendingDataQueue.offer(penData);
            }
        }

    }

    /**
     * Parses the records of one second-format frame. Types 4, 5 and 6 may pack several entries
     * behind one header byte whose high five bits give the count; the first record shares byte 3
     * with the package number, so its count is taken as 1.
     */
    private void parseCoordPayloadV2(byte[] penData) {
        synchronized (this) {
            // The loop runs while the index is below the unsigned payload length byte.
            int dataSize = penData[2] & 0xff;
            int i = 3;
            while (i < dataSize) {
                int dataPosition = i + 1;
                if (offlineDataTotal > 0 && !realtimeMode) {
                    offlineDataDone += 8;
                    BleLog.logVerbose("handleCoordDataV2 size: offLineDateCurrentSize" + offlineDataDone +
                            "         offLineDataAllSize" + offlineDataTotal);
                    if (offlineDataDone > offlineDataTotal) {
                        offlineDataPending = false;
                    } else {
                        offlineDataPending = true;
                    }
                    if (!offlineDataPending) {
                        offlineDataTotal = 0;
                    }
                }
                switch (penData[i] & 0x7) {
                    // Pen-down: stroke number, frame number, an offset in 4 ms units and four-byte
                    // little-endian seconds; seconds 10 with offset 5 give the base plus 10 020
                    // ms. Eight-byte step.
                    case 0X01: {
                        // 落笔
                        BleLog.logVerbose("handleCoordDataV2 size01 penDown:----->");
                        if (!hasBytes(penData, dataPosition, 7)) {
                            BleLog.logVerbose("ignore handleCoordDataV2 truncated penDown");
                            return;
                        }
                        strokeNum = penData[dataPosition] & 0xff;
                        lastFrameNum = penData[dataPosition + 1] & 0xff;
                        int offset = penData[dataPosition + 2] & 0xff;
                        int tpl = penData[dataPosition + 3] & 0xff;
                        int tpm = (penData[dataPosition + 4] & 0xff) << 8;
                        int tph = (penData[dataPosition + 5] & 0xff) << 16;
                        int tph2 = (penData[dataPosition + 6] & 0xff) << 24;
                        // 时间偏移 * 4 毫秒
                        penTime = (tpl + tpm + tph + tph2) * 1000L + offset * 4;

                        try {
                            Date parse = dateFormat.parse(BASE_TIME_TEXT);
                            long baseTime = parse.getTime();
                            BleLog.logVerbose("handleCoordDataV2: baseTime--->" + baseTime
                                    + "   解析timeLong" + penTime);
                            penTime = baseTime + penTime;
                            String formatTime = (dateFormat.format(new Date(penTime)));
                            BleLog.logVerbose("handleCoordDataV2: strokeNum--->" + strokeNum +
                                    "    formatTime" + formatTime);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                        penDown = true;
                        penCallback.onPenData(new PenCoordinate(-26, pageAddress, 0, 0, 0, strokeNum,
                                penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        break;
                    }
                    // Re-emits the last absolute point with event -24; three-byte step.
                    case 0X02: {
                        BleLog.logVerbose("handleCoordDataV2 size02 系列编码:");
                        penCallback.onPenData(new PenCoordinate(-24, pageAddress, penX, penY, forceNum
                                , strokeNum, penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        i += 3;
                        continue;
                    }
                    case 0x03: {
                        // 应用页地址
                        BleLog.logVerbose("handleCoordDataV2 size03 应用页地址:");
                        if (!hasBytes(penData, dataPosition, 7)) {
                            BleLog.logVerbose("ignore handleCoordDataV2 truncated pageAddress");
                            return;
                        }
                        byte p1 = penData[dataPosition];
                        byte p2 = penData[dataPosition + 1];
                        byte p3 = penData[dataPosition + 2];
                        byte p4 = penData[dataPosition + 3];
                        byte p5 = penData[dataPosition + 4];
                        byte p6 = penData[dataPosition + 5];
                        byte p7 = penData[dataPosition + 6];
                        pageAddress = String.format("%s.%s.%s.%s",
                                String.valueOf(((p7 & 0x0f) << 8) + (p6 & 0xff)),
                                String.valueOf(((p5 & 0x0f) << 8) + (p4 & 0xff)),
                                String.valueOf(((p2 & 0xf0) >> 4) + ((p3 & 0xff) << 4)),
                                String.valueOf((p1 & 0xff) + ((p2 & 0x0f) << 8)));
                        BleLog.logVerbose("handleCoordDataV2   pageAddres==" + pageAddress);
                        break;
                    }
                    // Absolute points: the first entry advances i by 7 (header plus six), each
                    // further one by 6 and counts another 8 bytes of offline progress. A later
                    // header 0x1C means type 4 with 3 points, 19 bytes in all.
                    case 0X04: {
                        // 正常点，头字节高5位为连续点数
                        int regionSize = penData[i] >> 3 & 0x1f;
                        if (i == 3) {
                            regionSize = 1;
                        }
                        for (int pointNum = 0; pointNum < regionSize; pointNum++) {
                            BleLog.logVerbose("handleCoordDataV2 size04 页内绝对地址次数:" + pointNum);
                            if (pointNum == 0) {
                                i += 7;
                            } else {
                                i += 6;
                                if (offlineDataTotal > 0 && !realtimeMode) {
                                    offlineDataDone += 8;
                                    BleLog.logVerbose("handleCoordDataV2 size: offLineDateCurrentSize" + offlineDataDone +
                                            "         offLineDataAllSize" + offlineDataTotal);
                                    if (offlineDataDone > offlineDataTotal) {
                                        offlineDataPending = false;
                                    } else {
                                        offlineDataPending = true;
                                    }
                                    if (!offlineDataPending) {
                                        offlineDataTotal = 0;
                                    }
                                }
                            }
                            // 压力低8位 + 高2位
                            if (!hasBytes(penData, dataPosition, 6)) {
                                BleLog.logVerbose("ignore handleCoordDataV2 truncated point");
                                return;
                            }
                            // Force is the first byte plus the low two bits of the second; the
                            // upper six bits of the second byte are the time offset in 4 ms units.
                            // 0x20 0x05 gives force 288 and 4 ms.
                            forceNum = (penData[dataPosition] & 0xff) + ((penData[dataPosition + 1] & 0X03) << 8);
                            long ttl = penData[dataPosition + 1] >> 2 & 0x3f;

                            ByteBuffer buf = ByteBuffer.allocate(8);
                            byte p1 = penData[dataPosition + 2];
                            byte p2 = penData[dataPosition + 3];
                            byte p3 = penData[dataPosition + 4];
                            byte p4 = penData[dataPosition + 5];
                            dataPosition += 6;
                            buf.put(p2);
                            buf.put(p1);
                            buf.put(p4);
                            buf.put(p3);
                            // Same little-endian x and y as the first format; these become the
                            // base for later relative offsets.
                            penX = buf.getShort(0) & 0xffff;
                            penY = buf.getShort(2) & 0xffff;
                            penTime += ttl * 4L;

                            String formatTime = (dateFormat.format(new Date(penTime)));
                            BleLog.logVerbose("handleCoordDataV2   x=" + penX
                                    + "   y=" + penY
                                    + "    strokeNum===" + strokeNum
                                    + "   mForceNum===" + forceNum
                                    + " formatTime" + formatTime);

                            int event_code = -114;
                            if (!penDown && !realtimeMode) {
                                penDown = true;
                                event_code = -26;
                            }
                            penCallback.onPenData(new PenCoordinate(event_code, pageAddress, penX, penY, forceNum,
                                    strokeNum, penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        }
                        continue;
                    }
                    // Decode failures: three bytes for the first entry, two for each further; each
                    // entry holds an error code and a time offset, and is only logged.
                    case 0X05: {
                        // 解码失败
                        int regionSize = penData[i] >> 3 & 0x1f;
                        if (i == 3) {
                            regionSize = 1;
                        }
                        for (int pointNum = 0; pointNum < regionSize; pointNum++) {
                            BleLog.logVerbose("handleCoordDataV2 size05 解码失败次数:" + pointNum);
                            if (pointNum == 0) {
                                i += 3;
                            } else {
                                i += 2;
                                if (offlineDataTotal > 0 && !realtimeMode) {
                                    offlineDataDone += 8;
                                    BleLog.logVerbose("handleCoordDataV2 size: offLineDateCurrentSize" + offlineDataDone +
                                            "         offLineDataAllSize" + offlineDataTotal);
                                    if (offlineDataDone > offlineDataTotal) {
                                        offlineDataPending = false;
                                    } else {
                                        offlineDataPending = true;
                                    }
                                    if (!offlineDataPending) {
                                        offlineDataTotal = 0;
                                    }
                                }
                            }
                            if (!hasBytes(penData, dataPosition, 2)) {
                                BleLog.logVerbose("ignore handleCoordDataV2 truncated error");
                                return;
                            }
                            String errorMsg = "";
                            byte errorCode = penData[dataPosition];
                            switch (errorCode) {
                                case 1:
                                    errorMsg = "解码失败(0)";
                                    break;
                                case 2:
                                    errorMsg = "解码错误(非0)";
                                    break;
                                case 5:
                                    errorMsg = "非点阵纸";
                                    break;
                            }

                            long offset = (penData[dataPosition + 1] & 0xff);
                            dataPosition += 2;
                            // 时间偏移 * 4 毫秒
                            penTime += offset * 4L;
                            String formatTime = (dateFormat.format(new Date(penTime)));
                            BleLog.logVerbose("handleCoordDataV2   errorMsg=" + errorMsg
                                    + "    strokeNum===" + strokeNum
                                    + " formatTime" + formatTime);
                        }
                        continue;
                    }
                    // Relative points: five bytes for the first entry, four for each further;
                    // force and time as for absolute points, then signed x and y deltas.
                    case 0X06: {
                        // 页内相对偏移
                        int regionSize = penData[i] >> 3 & 0x1f;
                        if (i == 3) {
                            regionSize = 1;
                        }
                        for (int pointNum = 0; pointNum < regionSize; pointNum++) {
                            BleLog.logVerbose("handleCoordDataV2 size06 页内相对偏移地址:" + pointNum);
                            if (pointNum == 0) {
                                i += 5;
                            } else {
                                i += 4;
                                if (offlineDataTotal > 0 && !realtimeMode) {
                                    offlineDataDone += 8;
                                    BleLog.logVerbose("handleCoordDataV2 size: offLineDateCurrentSize" + offlineDataDone +
                                            "         offLineDataAllSize" + offlineDataTotal);
                                    if (offlineDataDone > offlineDataTotal) {
                                        offlineDataPending = false;
                                    } else {
                                        offlineDataPending = true;
                                    }
                                    if (!offlineDataPending) {
                                        offlineDataTotal = 0;
                                    }
                                }
                            }
                            // 压力低8位 + 高2位
                            if (!hasBytes(penData, dataPosition, 4)) {
                                BleLog.logVerbose("ignore handleCoordDataV2 truncated offset");
                                return;
                            }
                            forceNum = (penData[dataPosition] & 0xff) + ((penData[dataPosition + 1] & 0X03) << 8);
                            long ttl = penData[dataPosition + 1] >> 2 & 0X3F;

                            penTime += ttl * 4L;
                            String formatTime = (dateFormat.format(new Date(penTime)));
                            byte x = penData[dataPosition + 2];
                            byte y = penData[dataPosition + 3];
                            dataPosition += 4;
                            // Deltas are signed bytes, so 0xFE moves the point by -2.
                            penX += x;
                            penY += y;

                            BleLog.logVerbose("handleCoordDataV2   x=" + penX
                                    + "   y=" + penY
                                    + "    strokeNum===" + strokeNum
                                    + "   mForceNum===" + forceNum
                                    + " formatTime" + formatTime);

                            int event_code = -114;
                            if (!penDown && !realtimeMode) {
                                penDown = true;
                                event_code = -26;
                            }
                            penCallback.onPenData(new PenCoordinate(event_code, pageAddress, penX, penY, forceNum,
                                    strokeNum, penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        }
                        continue;
                    }
                    // Pen-up: emits -25 and clears penDown before the length check, then reads a
                    // 16-bit little-endian total frame count and adds it to lastFrameNum modulo
                    // 256; bytes 2C 01 give 300. Six-byte step.
                    case 0X07: {
                        BleLog.logVerbose("handleCoordDataV2 size07 penUp:----->");
                        penCallback.onPenData(new PenCoordinate(-25, pageAddress, 0, 0, 0, strokeNum
                                , penTime, offlineDataPending, offlineDataTotal, offlineDataDone));
                        penDown = false;

                        if (!hasBytes(penData, dataPosition, 5)) {
                            BleLog.logVerbose("ignore handleCoordDataV2 truncated penUp");
                            return;
                        }
                        int p1 = (penData[dataPosition] & 0xff); // 总帧数
                        int p2 = (penData[dataPosition + 1] & 0xff);
                        int p3 = (penData[dataPosition + 2] & 0xff); // 解码失败次数
                        int p4 = (penData[dataPosition + 3] & 0xff); // 解码错误次数
                        int p5 = (penData[dataPosition + 4] & 0xff); // 非点阵数

                        int totalFrameNum = (p1) + (p2 << 8);// 应用全部帧数
                        lastFrameNum = (lastFrameNum + totalFrameNum) & 0xff;
                        i += 6;
                        continue;
                    }
                    // An unknown record type ends parsing of this frame.
                    default:
                        return;
                }
                // Pen-down and page-address records take eight bytes.
                i += 8;
            }
        }
    }

    /**
     * The pen asks for a block index during firmware writing: pending retries are cancelled,
     * writeBusy is set, and the blocks from that index to the end of the current package are
     * queued again, with a 10 ms sleep between them.
     */
    private void handleExpectedBlock(byte[] penData) {
        if (penData.length < 5) {
            BleLog.logVerbose("ignore handlePenExpert payloadDataLength<5");
            return;
        }

        handler.removeMessages(MSG_WRITE_RETRY);
        int position = 3;
        expectedBlock = penData[position++] & 0xff;
        // Without packages, or with packageIndex outside the list, the request is ignored.
        if (firmwarePackages == null || packageIndex < 0 || packageIndex >= firmwarePackages.size()) {
            BleLog.logVerbose("ignore handlePenExpert packageIndex out of range");
            return;
        }
        // For packages before the last, block values 5 and 0x85 queue nothing; for the last
        // package only size + 5 does. A 12-block package asked for block 9 re-queues blocks 9, 10
        // and 11.
        if (packageIndex < firmwarePackages.size() - 1) {
            SparseArray<String> sparseArray = firmwarePackages.get(packageIndex);
            int size = sparseArray.size();

            writeBusy = true;

            if (5 != expectedBlock && expectedBlock != 0x85) {
                for (int i = expectedBlock; i < size; i++) {
                    String singleCommand = sparseArray.get(i);
                    Message msg = Message.obtain();
                    msg.what = MSG_QUEUE_WRITE;
                    msg.obj = singleCommand;
                    handler.sendMessageDelayed(msg, 1);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            SparseArray<String> sparseArray = firmwarePackages.get(packageIndex);
            int size = sparseArray.size();
            writeBusy = true;
            if (expectedBlock != size + 5) {
                for (int i = expectedBlock; i < size; i++) {
                    String singleCommand = sparseArray.get(i);
                    Message msg = Message.obtain();
                    msg.what = MSG_QUEUE_WRITE;
                    msg.obj = singleCommand;
                    handler.sendMessageDelayed(msg, 1);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reports step 3 with percent index * 100 / size, so package 2 of 8 gives 25, and queues the
     * package's blocks in key order; pendingWrites then writes them one at a time.
     */
    private void sendFirmwarePackage(int index) {
        if (firmwarePackages != null && firmwarePackages.size() > 0) {
            int size = firmwarePackages.size();
            updateCallback.onResult(3, "3、写入固件信息:" + index + "/" + size, index * 100 / size);
            SparseArray<String> sparseArray = firmwarePackages.get(index);
            if (sparseArray != null) {
                int size1 = sparseArray.size();
                for (int i = 0; i < size1; i++) {
                    String singleCommand = sparseArray.get(i);
                    Message msg = Message.obtain();
                    msg.what = MSG_QUEUE_WRITE;
                    msg.obj = singleCommand;
                    if (handler != null) {
                        handler.sendMessageDelayed(msg, 0);
                    }
                }
            }
        }
    }

    // 蓝牙状态回调

    private boolean resetConnection() {
        awaitingPenInfo = false;
        if (firmwarePackages != null) {
            firmwarePackages.clear();
        }
        if (pendingWrites != null) {
            pendingWrites.clear();
            pendingWrites = null;
        }
        instance = null;
        if (connectedDevice != null) {
            return BleManager.getInstance()
                    .enableNotify(connectedDevice,
                            "0000fff0-0000-1000-8000-00805f9b34fb",
                            "0000fff2-0000-1000-8000-00805f9b34fb");
        }
        return false;
    }


    /**
     * Works only after pen info has filled both versions. Pen type is the first six characters of
     * the broadcast name, or a fixed default for shorter or missing names; the query carries
     * firmware and hardware versions, and testVersion switches to the test endpoint. A null
     * callback skips the check.
     */
    public void checkFirmwareVersion(final boolean testVersion, VersionCallback callback) {

        if (firmwareVersion != null && hardwareVersion != null) {
            String broadcastName = connectedDevice.getName();
            String penType = "TD-602";
            if (broadcastName != null && broadcastName.length() >= 6) {
                penType = broadcastName.subSequence(0, 6).toString();
            }

            String versionUrl = "http://203.0.113.10:83/Main/Down?pentype="
                    + penType + "&prrv=Official&version=" + firmwareVersion + "&hversion=" + hardwareVersion;

            if (testVersion) {
                versionUrl = "http://203.0.113.10:83/Main/TestDown?pentype="
                        + penType + "&prrv=OfficialTest&version=" + firmwareVersion + "&hversion=" + hardwareVersion;
            }
            if (callback != null) {
                UpdateManager.checkUpdate(versionUrl, callback);
            }
        }
    }


    /**
     * Ignored with an empty URL, a null callback or a download in progress. onComplete fires
     * before the download starts; a non-empty result is stored as firmwarePackages and enter-boot
     * is queued, while an empty or null one reports failure code 1. downloading is cleared either
     * way.
     */
    public void startFirmwareUpdate(final String firmwareUrl, final UpdateCallback callback) {
        if (TextUtils.isEmpty(firmwareUrl) || callback == null) {
            return;
        }
        if (downloading) {
            return;
        }
        updateCallback = callback;
        downloading = true;


        callback.onComplete();

        UpdateManager.downloadFirmware(firmwareUrl, new DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                // Each progress event reports step 1 at 0 %, whatever the progress value.
                callback.onResult(1, "1、下载解压缩", 0);
            }

            @Override
            public void onFinish(ArrayList result) {
                if (result != null && result.size() > 0) {
                    firmwarePackages = result;
                    callback.onResult(2, "2、进入boot并重启", 0);
                    sendEnterBoot();
                } else {
                    callback.onFailure(1, "1、下载解压缩失败");
                }
                downloading = false;
            }
        });
    }

    public PenCallback getPenCallback() {
        return penCallback;
    }

    /**
     * Looks the device up by MAC in BleManager and binds it.
     */
    public void bindPenByMac(String mac, PenCallback callback) {
        BleDevice bleDevice = BleManager.getInstance().getBleDevice(mac);
        bindPen(bleDevice, callback);
    }

    /**
     * Must run before commands or data can flow: stores the device, saves its key and MAC for the
     * boot-mode reconnect, resets counters and queues for a new session, creates the write and
     * notify callbacks and requests notifications 200 ms later.
     */
    public void bindPen(final BleDevice bleDevice, PenCallback callback) {
        connectedDevice = bleDevice;
        String key = bleDevice.getKey();
        String mac = bleDevice.getMac();
        PrefsStore.getInstance(BleManager.getInstance().getContext()).putString("bleDeviceKey", key);
        PrefsStore.getInstance(BleManager.getInstance().getContext()).putString("bleDeviceMac", mac);


        offlineDataTotal = 0;
        offlineDataDone = 0;
        lastFrameNum = -1;
        lastPackageNum = -1;
        firmwareType = 0;
        reconnectCount = 0;
        memoryNum = 0;
        batteryNum = 0;
        offlineDataLength = 0;
        awaitingPenInfo = false;

        if (firmwarePackages != null) {
            firmwarePackages.clear();
        }

        penDown = false;
        lastPackageNum = -1;
        reconnectCount = 0;
        bootMode = false;
        pendingDataQueue = new ConcurrentLinkedQueue<byte[]>();
        lostPackageQueue = new ConcurrentLinkedQueue<Integer>();
        unsentQueue = new ConcurrentLinkedQueue<Integer>();
        packageIndex = 0;
        penCallback = callback;
        pendingWrites = new LinkedList<String>();
        // Completion drives the queue: the written head is removed and the next command, if any,
        // is written 1 ms later.
        writeCallback = new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                BleLog.logVerbose("onWriteSuccess: " + HexUtils.bytesToHex(justWrite, true));

                if (pendingWrites != null && pendingWrites.size() > 0) {
                    pendingWrites.remove();
                }
                if (pendingWrites != null && pendingWrites.size() > 0) {
                    String waitingWrite = pendingWrites.getFirst();
                    Message writeMsg = Message.obtain();
                    writeMsg.what = MSG_WRITE_COMMAND;
                    writeMsg.obj = waitingWrite;
                    handler.sendMessageDelayed(writeMsg, 1);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                BleLog.logVerbose("onWrite Failure " + exception.getDescription());
                if (pendingWrites != null && pendingWrites.size() > 0) {
                    String failedData = pendingWrites.getFirst();
                    Message cmd = Message.obtain();
                    cmd.what = MSG_WRITE_COMMAND;
                    cmd.obj = failedData;
                    handler.sendMessageDelayed(cmd, 2);
                    BleLog.logVerbose("onWrite Failure and delaed 10 reWrite" + exception.getDescription());
                }
            }

        };
        notifyCallback = new BleNotifyCallback() {

            // Opens the pen-info window and clears the pending flag, then queues enter-boot in
            // boot mode or the serial and info queries otherwise; the connect result is reported 1
            // s later in both cases.
            @Override
            public void onNotifySuccess() {
                BleLog.logVerbose("bleNotifyCallback onNotifySuccess: ");
                awaitingPenInfo = true;
                offlineDataPending = false;
                if (bootMode) {
                    sendEnterBoot();
                } else {
                    sendSerialNumberQuery();
                    sendPenInfoQuery();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        penCallback.onConnectResult(true, "建立通讯成功");
                    }
                }, 1000);

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                BleLog.logVerbose("onNotifyFailure " + exception.toString());
                if (bootMode) {
                    reconnectCount++;
                    if (reconnectCount > 3) {
                        updateCallback.onFailure(2, "进入boot并重启重连失败");
                    }
                }
                disconnectDevice(bleDevice);
                penCallback.onConnectResult(false, "建立通讯失败");
            }


            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Every notification goes through the CRC check and dispatch in handleBleData.
                handleBleData(data);
            }
        };

        // Notification setup runs 200 ms later on the main looper, after this method has created
        // the callbacks it needs.
        handler.sendEmptyMessageDelayed(MSG_ENABLE_NOTIFY, 200);
    }

    public void onReservedMode(int units) {
    }
}
