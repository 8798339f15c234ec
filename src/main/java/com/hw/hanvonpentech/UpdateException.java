/*
 * Checked exception carrying a message, optionally wrapping the exception that caused it.
 */
package com.hw.hanvonpentech;

public class UpdateException extends Exception{


    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Exception e) {
        super(message, e);
    }
}
