/*
 * Shared constants for a BLE printer link: service and characteristic UUIDs, command framing
 * bytes, print limits, device identifiers and status codes. Interface fields are implicitly public
 * static final.
 */
package com.hw.hanvonpentech;

/**
 * 共用常量定义类
 * 包含蓝牙特征值、打印参数、硬件信息等常量
 */
public interface PrinterConstants {

    // BLE Service / Characteristic UUID
    String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    String writeCharacteristicUuid = "0000fff3-0000-1000-8000-00805f9b34fb";
    String notifyCharacteristicUuid = "0000fff2-0000-1000-8000-00805f9b34fb";

    // 协议
    byte cmdStartByte = (byte) (0xc1 & 0xff);
    byte cmdEndByte = (byte) (0xc2 & 0xff);
    byte cmdAckByte = (byte) (0x8e & 0xff);
    byte cmdDataByte = (byte) (0xe6 & 0xff);
    byte cmdLengthByte = (byte) (0xe7 & 0xff);
    byte cmdChecksumByte = (byte) (0xe8 & 0xff);
    int retryCount = 5;

    // 打印参数
    int maxDensity = 8;
    int modeOn = 1;
    int modeOff = 2;
    int maxBrightness = 0xA0;
    int timeoutMs = 200;
    int pageWidth = 601;
    int pageHeight = 641;

    String macAddressPrefix = "A8:90:42";

    // 蓝牙状态
    int statusIdle = 0;
    int statusConnecting = 1;
    int statusConnected = 2;

    // 渠道状态
    int statusNone = 0;
    String deviceModel = "TD-602";
    String brandPrefix = "TD";
    String flavorOfficial = "Official";
    /* 测试分支 */
    String flavorTest = "OfficialTest";


}
