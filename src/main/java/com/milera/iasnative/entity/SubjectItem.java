/*
 * Plain pair of order and total values, used by Item as subjective region info.
 */
package com.milera.iasnative.entity;

public class SubjectItem {
    public int order;
    public int total;
}
