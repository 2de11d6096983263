/*
 * Unchecked base exception that pairs a message with a numeric code from ErrorCode and an HTTP
 * status. Subclasses fix the code through the constructors and may override the status field.
 */
package com.ixmero.ckfinder.exception;

import com.ixmero.ckfinder.error.ErrorCode;

import java.util.HashMap;

import org.springframework.http.HttpStatus;

/**
 * The base class for CKFinder exceptions.
 */
public class CKFinderException extends RuntimeException {

    /**
     * Never assigned here, so it stays null unless a subclass fills it.
     */
    protected HashMap<String, String> translationParameters;

    public HashMap<String, String> getTranslationParameters() {
        return  this.translationParameters;
    }

    /**
     * Defaults to 400 Bad Request; it changes through setHttpStatus or when a subclass such as
     * FolderNotFoundException overrides it.
     */
    protected HttpStatus httpStatus = HttpStatus.BAD_REQUEST;

    /**
     * Constructors that take no code keep the default ErrorCode.UNKNOWN, which is 110.
     */
    protected int errorCode = ErrorCode.UNKNOWN;

    public CKFinderException() {
    }

    public CKFinderException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public CKFinderException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public CKFinderException(String message) {
        super(message);
    }

    public CKFinderException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
