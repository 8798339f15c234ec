/*
 * Layout for student-ID recognition: the ID method, option size and spacing, block-splitting
 * parameters and a fallback region, all with defaults.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

public class StudentIDInfo {

    public int type=0; //学号方式1,条码2,二维码3
    public int optionWidth = 20;
    public int optionHeight = 10;
    public int optionVSpace=5, optionHSpace=5;
    public int blockPieceOptionSpace = 23;  //选项白色缝隙
    public int total = 9;  //选项标准分割块
    /**
     * Rect(x, y, width, height): starts at (10, 230) and is 400 wide and 40 high.
     */
    public Rect blockPiecesRect = new Rect(10, 230, 400, 40);  //横向题目分块识别区域位置
    /**
     * Covers x 366 to 786 and y 38 to 318.
     */
    public Rect rect = new Rect(366, 38, 420, 280);  //部分选择题位于固定位置，找不到定位点时在此查找。
}
