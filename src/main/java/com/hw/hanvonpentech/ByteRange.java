package com.hw.hanvonpentech;

public class ByteRange {
    /**
     * -1 marks an open bound. The constructor does not validate its arguments.
     */
    public static final long UNSPECIFIED = -1;

    private long start;
    private long end;

    public ByteRange(long start, long end) {
        setStart(start);
        setEnd(end);
    }

    /**
     * 返回两个边界值是否是有效的状态。
     */
    public boolean isValid() {
        // Values below -1 are invalid. start > end is only checked when both bounds are set.
        if (start < UNSPECIFIED ||
                end < UNSPECIFIED ||
                (start >= 0 && end >= 0 && start > end))
            return false;

        return true;
    }

    /**
     * Get lower bound of the byte range.
     *
     * @return lower bound. -1 if not specified.
     */
    public long getStart() {
        return start;
    }

    /**
     * Get upper bound of the byte range.
     *
     * @return upper bound. -1 if not specified.
     */
    public long getEnd() {
        return end;
    }

    /**
     * Set lower bound of the byte range.
     */
    public void setStart(long start) {
        this.start = start;
    }

    /**
     * Set upper bound of the byte range.
     */
    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Render the byte range into Range header string.
     */
    @Override
    public String toString() {
        // For example, (0,99) gives "bytes=0-99", (-1,499) gives "bytes=-499" and (100,-1) gives
        // "bytes=100-".
        StringBuilder sb = new StringBuilder();
        sb.append("bytes=");
        sb.append(start == UNSPECIFIED ? "" : String.valueOf(start));
        sb.append("-");
        sb.append(end == UNSPECIFIED ? "" : String.valueOf(end));
        return sb.toString();
    }
}
