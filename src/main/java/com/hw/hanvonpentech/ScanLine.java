package com.hw.hanvonpentech;

/**
 * A row or column of a bitmap scan and whether it holds content.
 */
public class ScanLine {

    /**
     * Row or column number, depending on the scan that sets it.
     */
    private int index;
    private boolean hasContent;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }
}
