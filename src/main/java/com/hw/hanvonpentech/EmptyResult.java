package com.hw.hanvonpentech;

/**
 * Result record that carries no data.
 */
public class EmptyResult extends BaseRecord {
}
