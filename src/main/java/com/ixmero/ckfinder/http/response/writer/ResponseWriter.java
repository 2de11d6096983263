/*
 * Base for body writers: canWrite selects a writer by body class, and write emits the entity.
 * writeHeaders copies entity headers onto the servlet response.
 */
package com.ixmero.ckfinder.http.response.writer;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public abstract class ResponseWriter {

    public abstract boolean canWrite(Class<?> clazz);

    public abstract void write(ResponseEntity responseEntity, HttpServletResponse response) throws Exception;

    protected void writeHeaders(HttpHeaders headers, HttpServletResponse response) {
        // toSingleValueMap keeps only the first value of each header, so any further values are
        // not sent.
        for (Map.Entry<String, String> entry : headers.toSingleValueMap().entrySet()) {
            response.addHeader(entry.getKey(), entry.getValue());
        }
    }
}
