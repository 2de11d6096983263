package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when an unauthorized request comes.
 */
public class UnauthorizedException extends CKFinderException {
    /**
     * Always carries UNAUTHORIZED while keeping the default 400 status, not 401.
     */
    public UnauthorizedException(String message) {
        super(message, ErrorCode.UNAUTHORIZED);
    }
}
