/*
 * Checks a server for newer pen firmware, downloads the image and splits it into hex-encoded BLE
 * write frames, each with a sequence number and a CRC. Work runs on BackgroundExecutor, and
 * results reach callers through callbacks. downloadFirmware resets the static packages list and
 * the sequence counter. buildPackages then emits the program-header packet followed by the data
 * packets. Both helpers append to packages and advance sequence, so they must run in that order
 * after the reset. Each packet is a SparseArray that maps a block index to one frame string.
 */
package com.hw.hanvonpentech;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

    private static final String TAG = "Updater_tag";
    /**
     * Holds the site URL from the most recent checkUpdate response that reached the Data object.
     */
    private static String downloadSite;
    /**
     * Firmware bytes per data packet, not counting the leading marker byte.
     */
    private static int packageSize = 1912;
    /**
     * blockSize + 1 (16) is written with Integer.toHexString, so it must stay a two-digit hex
     * value.
     */
    private static int blockSize = 15; //byte
    /**
     * Output of one download: one SparseArray per packet, with the header packet at index 0.
     */
    private static ArrayList<SparseArray<String>> packages;
    /**
     * Frame counter shared by the header and data packets; Java byte arithmetic wraps it from 127
     * to -128.
     */
    private static byte sequence;

    /**
     * Result codes: 1 with the site when State and NewFir are both "0" and Data.Site is non-empty.
     * 0 when State is "0" and NewFir is anything else. 400 for a null response, malformed JSON or
     * any other State.
     */
    public static void checkUpdate(String url, final VersionCallback updateCallback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String jsonStr = HttpUtils.getString(url);
                if (jsonStr != null) {
                    try {
                        //解析json
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String stateValue = jsonObject.optString("State");
                        String newFirmware = jsonObject.optString("NewFir");
                        if (TextUtils.equals(stateValue, "0")) {
                            if (TextUtils.equals(newFirmware, "0")) {
                                String dataValue = jsonObject.optString("Data");
                                // Data holds a nested JSON string, so it is parsed as its own
                                // object.
                                jsonObject = new JSONObject(dataValue);
                                downloadSite = jsonObject.optString("Site");
                                String version = jsonObject.optString("Version");
                                if (!TextUtils.isEmpty(downloadSite)) {
                                    updateCallback.onResult(1, downloadSite, "有最新版本发布，版本号:" + version);
                                }
                            } else {
                                updateCallback.onResult(0, null, "当前已经是最新版本");
                            }
                        } else {
                            updateCallback.onResult(400, null, "请检查手机网络状态");
                        }
                    } catch (JSONException e) {
                        updateCallback.onResult(400, null, "请检查手机网络状态");
                    }
                } else {
                    updateCallback.onResult(400, null, "请检查手机网络状态");
                }
            }
        });
    }

    /**
     * onFinish receives the list even when the download returned nothing; in that case the list is
     * empty.
     */
    public static void downloadFirmware(final String url, final DownloadCallback callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            public void run() {

                packages = new ArrayList<>();
                if (!TextUtils.isEmpty(url)) {
                    byte[] bytes = HttpUtils.downloadBytes(url, callback);
                    if (bytes != null && bytes.length > 0) {
                        // Restarting at 0 gives the first header frame sequence 0, and the
                        // numbering continues through every data frame.
                        sequence = 0;
                        buildPackages(bytes);
                    }
                    callback.onFinish(packages);
                }
            }
        });
    }

    private static void buildPackages(byte[] bytes) {
        // The header is bytes 0..351. The system slice starts at 351, so its first byte overlaps
        // the header's last byte; buildDataPackets overwrites that slot with the packet marker.
        // The program header is bytes 279..351 (73 bytes), and its first byte is replaced with
        // marker 5.
        byte[] bytesHeader = HexUtils.slice(bytes, 0, 352);
        byte[] bytesSystem = HexUtils.slice(bytes, 351, bytes.length - 352 + 1);
        byte[] programHeader = HexUtils.slice(bytesHeader, 279, 73);

        programHeader[0] = (byte) 5;

        // The header goes first so that it takes the lowest sequence numbers and sits first in
        // packages.
        buildHeaderPacket(programHeader);
        buildDataPackets(bytesSystem);
    }

    private static void buildDataPackets(byte[] systemBytes) {
        int length = systemBytes.length;
        int pl = packageSize;
        // The packet count is length divided by 1912, rounded up. For example, 5000 bytes gives 2
        // remainder 1176, so 3 packets.
        int ple = length % pl;
        int count;
        byte[] bytes;
        byte[] blockBytes;
        byte[] bytesChannel;
        if (ple == 0) {
            count = length / pl;
        } else {
            count = length / pl + 1;
        }

        for (int j = 0; j < count; j++) {

            if (j == count - 1) {
                // The last slice runs to the end without the extra byte, and its byte 0 is still
                // overwritten with marker 6.
                bytes = HexUtils.slice(systemBytes, j * pl, length - j * pl);
                bytes[0] = (byte) 6;
                int length1 = bytes.length;
                int bl = blockSize;
                int ble = length1 % bl;
                // This is always one more block than there are full blocks. If length1 is a
                // multiple of 15, the final block is empty, and its frame carries only the prefix,
                // length 01 and the sequence byte.
                int count2 = length1 / bl + 1;
                SparseArray<String> blockList = new SparseArray<String>();
                for (int jj = 0; jj < count2; jj++) {
                    String channelHex;
                    if (jj == count2 - 1) {
                        blockBytes = HexUtils.slice(bytes, jj * bl, ble);
                        if (blockBytes.length < 1) {
                            channelHex = "0242" + HexUtils.toHexByte(ble + 1) + HexUtils.toHexByte(sequence++);
                        } else {
                            channelHex = "0242" + HexUtils.toHexByte(ble + 1) + HexUtils.toHexByte(sequence++) + HexUtils.bytesToHex(blockBytes);
                        }
                    } else {
                        blockBytes = HexUtils.slice(bytes, jj * blockSize, blockSize);
                        // Intermediate frames use prefix 0202 and length 10, the hex of 16, which
                        // is payload plus one. The final frame of each packet uses 0242 and the
                        // actual remaining length plus one.
                        channelHex = "0202" + Integer.toHexString(blockSize + 1) + HexUtils.toHexByte(sequence++) + HexUtils.bytesToHex(blockBytes);
                    }
                    bytesChannel = HexUtils.hexToBytes(channelHex);

                    // The CRC covers the whole frame (prefix, length, sequence and payload) and is
                    // appended as hex. A single hex digit is padded, so 0xA becomes "0a".
                    long crc = new CrcCalculator(CrcParams.DEFAULT).calculate(bytesChannel, 0, bytesChannel.length);
                    String crcToString = Long.toHexString(crc);
                    if (crcToString.length() == 1) {
                        crcToString = "0" + crcToString;
                    }
                    // Frames are keyed by block index so they can be written in order.
                    blockList.put(jj, channelHex + crcToString);
                }
                packages.add(blockList);
            } else {
                // This takes 1913 bytes. Byte 0 is the last byte of the previous slice, or of the
                // header when j is 0, and is overwritten with marker 6. That leaves exactly 1912
                // new bytes per packet.
                bytes = HexUtils.slice(systemBytes, j * pl, pl + 1);
                bytes[0] = (byte) 6;

                int length2 = bytes.length;
                int bl = blockSize;
                // 1913 = 127 × 15 + 8, so each full packet yields 128 frames; the last one carries
                // 8 bytes with length byte 09.
                int ble = length2 % bl;
                int count2;
                if (ble == 0) {
                    count2 = length2 / bl;
                } else {
                    count2 = length2 / bl + 1;
                }

                SparseArray<String> blockList = new SparseArray<String>();
                for (int jj = 0; jj < count2; jj++) {
                    String channelHex;
                    if (jj == count2 - 1) {
                        blockBytes = HexUtils.slice(bytes, jj * bl, ble);

                        channelHex = "0242" + HexUtils.toHexByte(ble + 1) + HexUtils.toHexByte(sequence++) + HexUtils.bytesToHex(blockBytes);
                    } else {
                        blockBytes = HexUtils.slice(bytes, jj * blockSize, blockSize);
                        channelHex = "0202" + Integer.toHexString(blockSize + 1) + HexUtils.toHexByte(sequence++) + HexUtils.bytesToHex(blockBytes);
                    }
                    bytesChannel = HexUtils.hexToBytes(channelHex);

                    long crc = new CrcCalculator(CrcParams.DEFAULT).calculate(bytesChannel, 0, bytesChannel.length);
                    String crcToString = Long.toHexString(crc);
                    if (crcToString.length() == 1) {
                        crcToString = "0" + crcToString;
                    }
                    blockList.put(jj, channelHex + crcToString);
                }
                packages.add(blockList);
            }

        }

    }

    //生成相应的ble写入的16进制数据
    private static void buildHeaderPacket(byte[] programHeader) {
        int length = programHeader.length;
        // For the 73-byte header from buildPackages, this gives 4 full blocks and a 13-byte final
        // block: five frames, sequences 0 to 4.
        int ble = length % blockSize;
        int blockCount;
        if (ble == 0) {
            blockCount = length / blockSize;
        } else {
            blockCount = length / blockSize + 1;
        }

        SparseArray<String> blockList = new SparseArray<String>();
        byte[] blockBytes;
        byte[] bytesChannel;
        for (int j = 0; j < blockCount; j++) {
            String channelHex;
            if (j == blockCount - 1) {
                blockBytes = HexUtils.slice(programHeader, j * blockSize, ble);

                // The final header frame gets the 0242 prefix and its real payload length plus
                // one, so 0e for the 13-byte tail.
                channelHex = "0242" + HexUtils.toHexByte(ble + 1) + HexUtils.toHexByte(sequence++) + HexUtils.bytesToHex(blockBytes);
            } else {
                blockBytes = HexUtils.slice(programHeader, j * blockSize, blockSize);
                channelHex = "0202" + Integer.toHexString(blockSize + 1) + HexUtils.toHexByte(sequence++) + HexUtils.bytesToHex(blockBytes);
            }
            bytesChannel = HexUtils.hexToBytes(channelHex);

            long crc = new CrcCalculator(CrcParams.DEFAULT).calculate(bytesChannel, 0, bytesChannel.length);
            String crcToString = Long.toHexString(crc);
            if (crcToString.length() == 1) {
                crcToString = "0" + crcToString;
            }

            blockList.put(j, channelHex + crcToString);
        }

        packages.add(blockList);
    }

    /**
     * Posts the pen model, version and serial as form fields to a logging endpoint, off the
     * caller's thread.
     */
    public static void reportPenRestart(final String version, final String serial) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>(8);
                map.put("pentype", "TD-602");
                map.put("prrv", "Official");
                map.put("version", version);
                map.put("serial", serial);
                map.put("status", "true");

                String s = HttpUtils.postForm("http://203.0.113.10:83/Main/Logs", map);
                // An empty or null response ends the task early.
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                String str = "handlePenReStart: " + s.toString();
            }
        });
    }
}
