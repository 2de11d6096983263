/*
 * Answers OPTIONS requests with status 200 and an empty stream body. For any other HTTP method the
 * event is left unchanged.
 */
package com.ixmero.ckfinder.listener;

import com.ixmero.ckfinder.event.RequestEvent;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * CORS requests require handling OPTIONS methods.
 */
@Component
public class OptionsRequestListener implements Listener<RequestEvent>  {
    @Override
    public void onApplicationEvent(RequestEvent event) {
        HttpServletRequest request = event.getRequest();

        // Upper-casing makes the check case-insensitive, so "options" also matches.
        if (request.getMethod().toUpperCase().equals("OPTIONS")) {
            event.setResponseEntity(ResponseEntity.ok(new ByteArrayInputStream(new byte[] {})));
        }
    }
}
