/*
 * Holds a single integer action code describing a click.
 */
package com.milera.iasnative.entity;

/**
 * 点击事件
 */
public class ClickEvent {
    public int action;

    public ClickEvent(int action){
        this.action = action;
    }
}
