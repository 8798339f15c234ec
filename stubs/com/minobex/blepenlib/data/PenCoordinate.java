/*
 * Stand-in for the pen SDK's data class (the maker's SDK is not served): one event of the pen's
 * stream. state -26 pen down, -25 pen up, -114 move, -24 no position; the upload fields tell the
 * progress of offline data.
 */
package com.minobex.blepenlib.data;

public class PenCoordinate {

    public final int state;
    public final String pageAddress;
    public final int x;
    public final int y;
    public final int force;
    public final int strokeNum;
    public final long time;
    public final boolean isUploading;
    public final int totalCount;
    public final int uploadedCount;

    public PenCoordinate(int state, String pageAddress, int x, int y, int force, int strokeNum, long time,
                         boolean isUploading, int totalCount, int uploadedCount) {
        this.state = state;
        this.pageAddress = pageAddress;
        this.x = x;
        this.y = y;
        this.force = force;
        this.strokeNum = strokeNum;
        this.time = time;
        this.isUploading = isUploading;
        this.totalCount = totalCount;
        this.uploadedCount = uploadedCount;
    }
}
