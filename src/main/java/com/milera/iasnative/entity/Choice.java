package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * Layout of a choice-question block, adding spacing, grouping, option counts, block-splitting
 * parameters and a fallback region to the Topic fields; every value here is only a default.
 */
public class Choice extends Topic {
    public int optionVSpace=10, optionHSpace=10;
    public int orderType = 0;
    public int groupVSpace = 20;
    public int groupItemCount = 5;
    public int optionCount = 16;
    public int itemCount = 4;
    public List<Point> bPoints = new ArrayList<>();
    public int blockPieceOptionSpace = 22;  //选项白色缝隙
    public int total = 22;  //选项标准分割块
    /**
     * Spans x 30 to 780 and y 300 to 330, a region 750 wide and 30 high.
     */
    public Rect blockPiecesRect = new Rect(new Point(30, 300), new Point(780, 330));  //横向题目分块识别区域位置
    public Rect rect =null;  //部分选择题位于固定位置，找不到定位点时在此查找。
}
