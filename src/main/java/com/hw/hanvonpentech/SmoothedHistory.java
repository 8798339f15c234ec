/*
 * Smooths a stream of touch points by keeping the newest few in a bounded list and reporting a
 * weighted average after each addition. Position and timestamp are weighted by powers of
 * historyWeight, newest first; pressure and size use powers of valueWeight. Each new point updates
 * current and notifies the listener, and flush drains the list the same way.
 */
package com.hw.hanvonpentech;

import java.util.LinkedList;

public class SmoothedHistory {

    public static boolean stopAtSettled = true;

    public TouchPoint current;
    public LinkedList<TouchPoint> history;
    public int capacity;

    public float historyWeight;
    public float valueWeight;

    public interface Listener {
        void onSmoothed(TouchPoint p);
    }

    public Listener listener;

    public SmoothedHistory(int capacity,
                           float historyWeight, float valueWeight, Listener listener) {
        history = new LinkedList<>();
        current = new TouchPoint();
        this.capacity = capacity;
        this.listener = listener;
        // A weight outside 0 to 1 falls back to 1, which weights every entry equally.
        this.historyWeight = (historyWeight >= 0.0f && historyWeight <= 1.0f) ? historyWeight : 1.0f;
        this.valueWeight = (valueWeight >= 0.0f && valueWeight <= 1.0f) ? valueWeight : 1.0f;
    }

    // decay and weighted average

    // newest entry is at index 0, oldest at last
    public void addCopy(TouchPoint p) {
        addEntry(new TouchPoint(p));
    }

    public void addEntry(TouchPoint p) {
        // drop last entry if capacity reached
        if (history.size() == capacity) {
            // Drops the oldest entry before inserting, so at most capacity entries are kept.
            history.removeLast();
        }

        // add to first
        history.add(0, p);

        current = smooth(current);
        listener.onSmoothed(current);
    }

    public TouchPoint smooth(TouchPoint out) {
        if (out == null) {
            out = new TouchPoint();
        }
        float hWeight = 1.0f;
        float vWeight = 1.0f;
        float weightSum = 0.0f;
        float vWeightSum = 0.0f;
        float posAccumX = 0f, posAccumY = 0f;
        float pressureAccum = 0.0f, sizeAccum = 0.0f;
        long timeAccum = 0;

        // take the first "settled" entry as the last
        for (TouchPoint p : history) {
            posAccumX += p.posX * hWeight;
            posAccumY += p.posY * hWeight;
            timeAccum = (long) (timeAccum + p.timestamp * hWeight);
            pressureAccum += p.pressure * vWeight;
            sizeAccum += p.size * vWeight;
            weightSum += hWeight;
            // With historyWeight 0.5, x values 10, 20, 40 (newest first) give (10 + 10 + 10) /
            // 1.75, about 17.1.
            hWeight *= historyWeight;
            vWeightSum += vWeight;
            vWeight *= valueWeight;

            // Entries older than the first one with action 2 are left out of the average.
            if (stopAtSettled && p.action == 2) {
                break;
            }
        }

        out.posX = posAccumX / weightSum;
        out.posY = posAccumY / weightSum;
        out.pressure = pressureAccum / vWeightSum;
        out.size = sizeAccum / vWeightSum;
        out.timestamp = (long) (timeAccum / weightSum);
        // The history must hold at least one entry, since the action is copied from the newest
        // one.
        out.action = history.get(0).action;

        return out;
    }

    public void flush() {
        // Each pass averages what remains and then drops the oldest, so the last report equals the
        // newest point alone.
        while (history.size() > 0) {
            current = smooth(current);
            history.removeLast();
            listener.onSmoothed(current);
        }
        history.clear();
    }
}
