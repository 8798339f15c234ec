package com.milera.iasnative.entity;

/**
 * Stores a count of black pixels and a count of white pixels.
 */
public class PixPoint {
    int white_Count;
    int black_Count;

    /**
     * Takes black then white, the reverse of the order the fields are declared in.
     */
    public PixPoint(int black_Count, int white_Count) {
        this.black_Count = black_Count;
        this.white_Count = white_Count;
    }
}
