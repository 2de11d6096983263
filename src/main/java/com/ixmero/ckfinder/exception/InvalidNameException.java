package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when a new folder creation fails due to invalid name.
 */
public class InvalidNameException extends CKFinderException {
    /**
     * Always carries INVALID_NAME, with the default 400 status.
     */
    public InvalidNameException(String message) {
        super(message, ErrorCode.INVALID_NAME);
    }
}
