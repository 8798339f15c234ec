/*
 * Pairs an item answer with its exercise number and two string lists, nameList and imgList, which
 * start empty so callers can append without allocating them.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class ItemNumber {
    public Exam.ItemAnswer itemAnswer;
    public String exerciseNum = "0";
    public List<String> nameList = new ArrayList<>();
    public List<String> imgList = new ArrayList<>();

    public ItemNumber(Exam.ItemAnswer itemAnswer, String exerciseNum) {
        this.itemAnswer = itemAnswer;
        this.exerciseNum = exerciseNum;
    }
}
