/*
 * Extends Topic with option rectangles, a mark and a further list of rectangles; both lists start
 * empty.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class OptionTopic extends Topic  {
    public List<Rect> optionRects = new ArrayList<>();
    public Mark mark;
    public List<Rect> rects=new ArrayList<>();
}
