package com.ixmero.ckfinder.event;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;

/**
 * Published when an exception has been thrown.
 */
public class ExceptionEvent extends RequestContextAwareEvent {

    /**
     * Exception that has been thrown.
     */
    protected Exception exception;

    /**
     * Response entity that can be set in a listener.
     */
    protected ResponseEntity responseEntity;

    /**
     * The response entity starts as null. A listener that sets one makes hasResponseEntity true.
     */
    public ExceptionEvent(Object source, Exception exception, HttpServletRequest request, HttpServletResponse response) {
        super(source, request, response);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public ResponseEntity getResponseEntity() {
        return responseEntity;
    }

    public void setResponseEntity(ResponseEntity responseEntity) {
        this.responseEntity = responseEntity;
    }

    /**
     * Null means no listener has supplied a response for this exception.
     */
    public boolean hasResponseEntity(){
        return responseEntity != null;
    }
}
