/*
 * Carries an incoming servlet request and its response to listeners, and gives them a slot to
 * supply a response entity of their own.
 */
package com.ixmero.ckfinder.event;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;

/**
 * Published for an incoming request.
 */
public class RequestEvent extends RequestContextAwareEvent {

    /**
     * Response entity that can be set in a listener.
     */
    private ResponseEntity responseEntity;

    public RequestEvent(Object source, HttpServletRequest request, HttpServletResponse response) {
        super(source, request, response);
    }

    public ResponseEntity getResponseEntity() {
        return responseEntity;
    }

    /**
     * Returns this for chaining; the response stays null until a listener sets one.
     */
    public RequestEvent setResponseEntity(ResponseEntity responseEntity) {
        this.responseEntity = responseEntity;
        return this;
    }
}
