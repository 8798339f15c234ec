/*
 * A mutable record of one touch sample: position, pressure, size, timestamp and MotionEvent
 * action. Every constructor sets the fields through update.
 */
package com.hw.hanvonpentech;

import android.os.SystemClock;
import android.view.MotionEvent;

public class TouchPoint {
    public float posX;
    public float posY;
    public float pressure;
    public float size;
    public long timestamp;
    public int action;


    public void update(float x, float y, float pressure, float size, long timestamp, int action){
        this.posX  = x;
        this.posY  = y;
        this.pressure = pressure;
        this.size  = size;
        this.timestamp = timestamp;
        this.action = action;
    }
    /**
     * All fields are primitives, so the copy shares no state with pnt.
     */
    public TouchPoint(TouchPoint pnt){
        this(pnt.posX,pnt.posY,pnt.pressure,pnt.size,pnt.timestamp,pnt.action);
    }
    /**
     * Defaults to the origin with zero pressure and size and ACTION_UP. The timestamp is the
     * calling thread's running time, not wall-clock time.
     */
    public TouchPoint() {
        this(0f,0f,0f,0f,SystemClock.currentThreadTimeMillis(), MotionEvent.ACTION_UP);
    }
    public TouchPoint(float x, float y, float pressure, float size, long timestamp, int action) {
        update(x, y, pressure, size, timestamp, action);
    }
}
