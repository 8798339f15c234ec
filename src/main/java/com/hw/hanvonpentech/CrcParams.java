package com.hw.hanvonpentech;

/**
 * Parameters of a CRC: width in bits, polynomial, initial value and the value xor-ed into the
 * result.
 */
public class CrcParams {

    /** The pen protocol's CRC-8: polynomial 0x07, initial value 0, xor-out 0x55. */
    public static final CrcParams DEFAULT = new CrcParams(8, 0x07, 0x00, 0x55);

    /**
     * CrcCalculator needs a width of 8 to 63 and the polynomial without its top bit.
     */
    public final int width;
    public final long polynomial;
    public final long init;
    public final long xorOut;

    public CrcParams(int width, long polynomial, long init, long xorOut) {
        this.width = width;
        this.polynomial = polynomial;
        this.init = init;
        this.xorOut = xorOut;
    }
}
