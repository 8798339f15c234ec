package com.hw.hanvonpentech;

/**
 * State of the screen a recognition runs for; reset before each card.
 */
public interface ScanState {
    /**
     * Runs before every card, including the first, so it must work on a fresh state.
     */
    void reset();
}
