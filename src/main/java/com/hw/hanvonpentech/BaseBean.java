package com.hw.hanvonpentech;

/**
 * Common base of the plain request and value beans.
 */
public class BaseBean {
}
