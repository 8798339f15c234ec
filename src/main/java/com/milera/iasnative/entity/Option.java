/*
 * Measurements of one detected option region: bounding rectangle, center, area, several pixel-area
 * counts, cached pixels and fill flags. Only area, rect and center are set by the constructor.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class Option {
    public Rect rect;
    public Point center;
    public int area;
    public int darkArea;
    public int centerArea;
    public int bigCenterArea;
    public int lightArea;
    /**
     * Stays null until a caller stores pixel data.
     */
    public int[][] originalPix = null;//缓存的原始数据
    public boolean isReflect = false;//是否有反光
    public boolean isFill = false;//整个选项是否填满
    public int pixMean=0;//像素平均值
    public int leftBlackMin=0;//左边最少的黑色区域
    public int rightBlackMin=0;

    public Option(int area, Rect rect, Point center){
        this.area = area;
        this.rect = rect;
        this.center = center;
    }
}
