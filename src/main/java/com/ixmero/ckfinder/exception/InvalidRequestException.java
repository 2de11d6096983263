/*
 * Reports a malformed request with the INVALID_REQUEST code and the default 400 status, with or
 * without an underlying cause.
 */
package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when an invalid request comes.
 */
public class InvalidRequestException extends CKFinderException {
    public InvalidRequestException(String message) {
        super(message, ErrorCode.INVALID_REQUEST);
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, ErrorCode.INVALID_REQUEST, cause);
    }
}
