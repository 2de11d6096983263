package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when a call to rename a file fails because new file extension is not allowed.
 */
public class InvalidFilenameExtensionException extends CKFinderException {
    /**
     * Defaults the message while keeping INVALID_EXTENSION.
     */
    public InvalidFilenameExtensionException() {
        super("Invalid file name extension", ErrorCode.INVALID_EXTENSION);
    }

    public InvalidFilenameExtensionException(String message) {
        super(message, ErrorCode.INVALID_EXTENSION);
    }
}
