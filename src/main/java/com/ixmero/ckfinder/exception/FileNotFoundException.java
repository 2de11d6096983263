package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

import org.springframework.http.HttpStatus;

/**
 * Thrown when a call to rename file fails because the file was not found.
 */
public class FileNotFoundException extends CKFinderException {
    /**
     * Uses FILE_NOT_FOUND and switches the status from the default 400 to 404.
     */
    public FileNotFoundException(String message) {
        super(message, ErrorCode.FILE_NOT_FOUND);
        httpStatus = HttpStatus.NOT_FOUND;
    }

    /**
     * Defaults the message to "File not found".
     */
    public FileNotFoundException() {
        this("File not found");
    }
}
