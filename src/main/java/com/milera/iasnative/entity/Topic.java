/*
 * Base question-block description with type, id, a default option size of 25 by 15 and an
 * exercises list that stays null until assigned.
 */
package com.milera.iasnative.entity;

import java.util.List;

public class Topic {
    public int type;  //类型1:选择题，2:判断改错题，3:主观题，4:填空题
    public int id;
    public int optionWidth = 25;
    public int optionHeight = 15;
    public List<Exercise> exercise;
}
