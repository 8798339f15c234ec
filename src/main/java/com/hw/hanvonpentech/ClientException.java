package com.hw.hanvonpentech;

/**
 * 本地异常: the request could not be made or sent (missing file, network error).
 */
public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
