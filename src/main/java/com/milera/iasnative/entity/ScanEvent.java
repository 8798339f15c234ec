/*
 * Scan event with a type, status, message and delay; the three constructors differ only in which
 * of these they take.
 */
package com.milera.iasnative.entity;

/**
 * Description: 扫描事件
 */
public class ScanEvent {
    public int type;
    public int status;
    public String msg;
    public long delayed;

    /**
     * Defaults to status 0, an empty message and zero delay.
     */
    public ScanEvent(int type) {
        this.type = type;
        status = 0;
        msg = "";
        delayed = 0;
    }

    /**
     * Leaves delayed at 0; only the four-argument form sets it.
     */
    public ScanEvent(int type, int status, String msg) {
        this.type = type;
        this.status = status;
        this.msg = msg;
        this.delayed = 0;
    }

    public ScanEvent(int type, int status, String msg, long delayed) {
        this.type = type;
        this.status = status;
        this.msg = msg;
        this.delayed = delayed;
    }
}
