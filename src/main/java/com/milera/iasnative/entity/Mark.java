/*
 * Plain holder for a rectangle with total, width and height values; rect starts null and the
 * numbers start at 0.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

public class Mark {
    public Rect rect;
    public int total;
    public int width;
    public int height;
}
