/*
 * Pairs an integer code with a message, both fixed at construction; toString joins them as code,
 * colon, space, message, so code 5 with message "timeout" prints "5: timeout" and a null message
 * prints "5: null".
 */
package com.stringee.exception;

/**
 * An error code with its message, as listeners receive it.
 */
public class StringeeError {
    private final int code;
    private final String message;

    public StringeeError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
