/*
 * Produces a LoadResult on demand; loading may fail with ScanException.
 */
package com.hw.hanvonpentech;

public interface Loader {
    LoadResult load() throws ScanException;
}
