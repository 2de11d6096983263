package com.ixmero.ckfinder.event;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Base of the events published while a request is handled; it carries that request and its
 * response.
 */
public abstract class RequestContextAwareEvent extends Event {

    /**
     * Both fields are final, so a listener can change their state but can't swap them.
     */
    private final HttpServletRequest request;

    private final HttpServletResponse response;

    public RequestContextAwareEvent(Object source, HttpServletRequest request, HttpServletResponse response) {
        super(source);
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
}
