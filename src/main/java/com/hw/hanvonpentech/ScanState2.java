/*
 * Mutable holder for an orientation value and a running flag, which start at 0 and false until
 * set.
 */
package com.hw.hanvonpentech;

public class ScanState2 {

    private int orientation;

    private boolean running;

    public int getOrientation() {
        return orientation;
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }


}
