package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * Layout and scoring data for one exercise item: its mark, subjective regions, position,
 * rectangles, option count (4 by default), grid row and column, number and score. The lists rects,
 * subjectives and optionsIDs start empty, while subjectivesInfo stays null until set.
 */
public class Item {
    public int id;
    public int type;  //类型1:选择题，2:判断改错题，3:主观题，4:填空题
    public Mark mark;
    public List<SubjectItem> subjectivesInfo;
    public Point points;
    public Rect rect;
    public List<Rect> rects=new ArrayList<>();
    public int optionsnum=4;
    public int row;
    public int col;
    public String num = "0";
    public double score;
    public List<Integer> subjectives = new ArrayList<>();
    public List<Integer> optionsIDs = new ArrayList<>();
}
