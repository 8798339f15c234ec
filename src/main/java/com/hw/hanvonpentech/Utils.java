/*
 * Non-instantiable class with a private constructor and no other members.
 */
package com.hw.hanvonpentech;

public final class Utils {

    private Utils() {

    }

}
