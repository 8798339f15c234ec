/*
 * Computes a CRC over a byte range, one bit at a time with the most significant bit first, using
 * the width, polynomial, initial value and xor-out from the CrcParams given at construction.
 */
package com.hw.hanvonpentech;

/**
 * Bitwise CRC, most significant bit first, for the given parameters.
 */
public class CrcCalculator {

    private final CrcParams params;

    public CrcCalculator(CrcParams params) {
        this.params = params;
    }

    public long calculate(byte[] data, int offset, int length) {
        long mask = (1L << params.width) - 1;
        long top = 1L << (params.width - 1);
        long crc = params.init;
        for (int i = offset; i < offset + length; i++) {
            // Each byte is xored into the top eight bits of the register. For width 8 the shift is
            // 0, so the byte is xored straight in.
            crc ^= (data[i] & 0xffL) << (params.width - 8);
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & top) != 0 ? (crc << 1) ^ params.polynomial : crc << 1;
                crc &= mask;
            }
        }
        // With CrcParams.DEFAULT and the single byte 0x00, the register stays 0 through all eight
        // steps, so the result is 0x55.
        return (crc ^ params.xorOut) & mask;
    }
}
