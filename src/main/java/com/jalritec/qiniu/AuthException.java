package com.jalritec.qiniu;

/**
 * Thrown when an upload token cannot be signed.
 */
public class AuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
