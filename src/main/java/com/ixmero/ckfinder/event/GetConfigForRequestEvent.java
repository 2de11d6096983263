/*
 * Hands a Config to listeners, together with the servlet request and response it belongs to. The
 * config is set once in the constructor and has no setter.
 */
package com.ixmero.ckfinder.event;

import com.ixmero.ckfinder.config.Config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Event carrying the configuration for the current request.
 */
public class GetConfigForRequestEvent extends RequestContextAwareEvent {

    public GetConfigForRequestEvent(Object source, Config config, HttpServletRequest request, HttpServletResponse response) {
        super(source, request, response);
        this.config = config;
    }

    private Config config;

    public Config getConfig() {
        return config;
    }
}
