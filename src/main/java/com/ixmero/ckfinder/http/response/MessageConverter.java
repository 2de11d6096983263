/*
 * Picks a response writer by the runtime class of a ResponseEntity body and lets it write the
 * servlet response. The constructor registers a JSON writer for Map bodies and a stream writer for
 * InputStream bodies. Writers added later are tried after these, in insertion order, and the first
 * whose canWrite accepts the class handles the response.
 */
package com.ixmero.ckfinder.http.response;

import com.ixmero.ckfinder.http.response.writer.JsonResponseWriter;
import com.ixmero.ckfinder.http.response.writer.ResponseWriter;
import com.ixmero.ckfinder.http.response.writer.StreamResponseWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class MessageConverter {

    private List<ResponseWriter> responseWriters = new ArrayList<>();

    public MessageConverter() {
        registerResponseWriter(new JsonResponseWriter());
        registerResponseWriter(new StreamResponseWriter());
    }

    public void registerResponseWriter(ResponseWriter responseWriter) {
        responseWriters.add(responseWriter);
    }

    public void writeResponse(ResponseEntity responseEntity, HttpServletResponse response) throws Exception {
        // A null entity or a null body writes nothing and leaves the response unchanged.
        if (responseEntity == null) {
            return;
        }

        Object responseBody = responseEntity.getBody();

        if (responseBody == null) {
            return;
        }

        Class<?> responseBodyClass = responseBody.getClass();

        // Only the first matching writer runs, so a later registered writer for the same class is
        // never used.
        for (ResponseWriter responseWriter : responseWriters) {
            if (responseWriter.canWrite(responseBodyClass)) {
                responseWriter.write(responseEntity, response);
                return;
            }
        }

        // Reached when no writer accepts the body, e.g. a String body.
        throw new IllegalArgumentException("Could not find CKFinder response writer for response body of type " + responseBody.getClass());
    }
}
