package com.ixmero.ckfinder.event;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;

/**
 * Published with the response to be returned.
 */
public class ResponseEvent extends RequestContextAwareEvent {

    /**
     * ResponseEntity to be returned in final response.
     */
    private ResponseEntity responseEntity;

    /**
     * Starts with the response about to be returned, which a listener may replace.
     */
    public ResponseEvent(Object source, HttpServletRequest request, HttpServletResponse response, ResponseEntity responseEntity) {
        super(source, request, response);
        this.responseEntity = responseEntity;
    }

    public ResponseEntity getResponseEntity() {
        return responseEntity;
    }

    /**
     * Set response entity in the listener, what be returned in final response.
     */
    public ResponseEvent setResponseEntity(ResponseEntity responseEntity) {
        this.responseEntity = responseEntity;
        return this;
    }
}
