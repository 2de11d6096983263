package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when CKFinder does not have permissions to call the method.
 */
public class AccessDeniedException extends CKFinderException {
    /**
     * Always carries ACCESS_DENIED and keeps the cause, with the default 400 status.
     */
    public AccessDeniedException(String message, Throwable cause) {
        super(message, ErrorCode.ACCESS_DENIED, cause);
    }
}
