/*
 * Serializes Map bodies to JSON with Jackson and writes them as UTF-8 application/json. Headers
 * and the status code are copied from the entity.
 */
package com.ixmero.ckfinder.http.response.writer;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.Map;

import org.springframework.http.ResponseEntity;

public class JsonResponseWriter extends ResponseWriter {

    @Override
    public boolean canWrite(Class<?> clazz) {
        return Map.class.isAssignableFrom(clazz);
    }

    @Override
    public void write(ResponseEntity responseEntity, HttpServletResponse response) throws Exception {
        Object body = responseEntity.getBody();
        if (!(body instanceof Map)) {
            throw new IllegalArgumentException("Unsupported type");
        }

        // Content type and encoding are set before getWriter, because the servlet writer takes its
        // encoding when it is obtained.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        writeHeaders(responseEntity.getHeaders(), response);
        response.setStatus(responseEntity.getStatusCodeValue());

        // Closing the writer after printing completes the response body.
        try (PrintWriter out = response.getWriter()) {
            out.print(new ObjectMapper().writeValueAsString(responseEntity.getBody()));
            out.flush();
        }
    }
}
