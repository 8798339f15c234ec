/*
 * Integer codes for the three capture device kinds: phone, GPY and scanner.
 */
package com.milera.iasnative.entity;

public class Constant {
    public static final int DEVICE_PHONE = 1;
    public static final int DEVICE_GPY = 2;
    public static final int DEVICE_SCANNER = 3;
}
