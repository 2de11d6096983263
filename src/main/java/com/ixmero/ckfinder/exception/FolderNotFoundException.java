/*
 * Signals a missing folder with the FOLDER_NOT_FOUND code, and replaces the inherited 400 status
 * with 404 Not Found.
 */
package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

import org.springframework.http.HttpStatus;

/**
 * Thrown when a folder was not found.
 */
public class FolderNotFoundException extends CKFinderException {
    public FolderNotFoundException(String message) {
        super(message, ErrorCode.FOLDER_NOT_FOUND);
        httpStatus = HttpStatus.NOT_FOUND;
    }
}
