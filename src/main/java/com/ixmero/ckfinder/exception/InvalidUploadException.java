/*
 * Reports a failed upload; the first two constructors use UPLOADED_INVALID, while the third takes
 * any code, such as UPLOADED_TOO_BIG.
 */
package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

/**
 * Thrown when upload fails for some reason.
 */
public class InvalidUploadException  extends CKFinderException{
    public InvalidUploadException(String message) {
        super(message, ErrorCode.UPLOADED_INVALID);
    }
    public InvalidUploadException(String message, Throwable cause){
        super(message, ErrorCode.UPLOADED_INVALID, cause);
    }
    /**
     * The caller's code is stored as given, in place of UPLOADED_INVALID.
     */
    public InvalidUploadException(String message, int errorCode){
        super(message, errorCode);
    }
}
