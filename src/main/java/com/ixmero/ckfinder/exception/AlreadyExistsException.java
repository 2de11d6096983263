package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when a new folder creation fails due to the usage of an existing name.
 * Thrown when a new file creation fails due to the usage of an existing name.
 */
public class AlreadyExistsException extends CKFinderException {
    /**
     * Always carries ALREADY_EXIST, with no cause and the default 400 status.
     */
    public AlreadyExistsException(String message) {
        super(message, ErrorCode.ALREADY_EXIST);
    }
}
