/*
 * Describes one exercise with its id, type, number and items. The constructor defaults num to "0"
 * and itemCount to 1, and the item list stays null until assigned.
 */
package com.milera.iasnative.entity;

import java.util.List;

public class Exercise {
    public int id;
    public int type;  // 类型1:选择题，2:判断改错题，3:主观题，4:填空题
    public String num;
    public List<Item> item;
    public int itemCount = 1;

    public Exercise() {
        this.num = "0";
        this.itemCount = 1;
    }

}
