package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when a not registered or disabled command is passed to the {@code CommandExecutor}.
 */
public class InvalidCommandException extends CKFinderException {
    /**
     * Always carries INVALID_COMMAND, with the default 400 status.
     */
    public InvalidCommandException(String message) {
        super(message, ErrorCode.INVALID_COMMAND);
    }
}
