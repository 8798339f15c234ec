/*
 * A BaseBean holding three separate string values, first, second and third, each with a plain
 * getter and setter and no checks on what is stored.
 */
package com.hw.hanvonpentech;

public class MultiContentHolder extends BaseBean {
    private String first;
    private String second;
    private String third;

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setThird(String third) {
        this.third = third;
    }
}
