/*
 * Wraps the cause of a configuration failure under the INVALID_CONFIG code and keeps the default
 * 400 status.
 */
package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when configuration is invalid.
 */
public class InvalidConfigException extends CKFinderException {
    public InvalidConfigException(String message, Throwable cause) {
        super(message, ErrorCode.INVALID_CONFIG, cause);
    }
}
