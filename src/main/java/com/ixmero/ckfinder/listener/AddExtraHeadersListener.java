/*
 * Merges headers from configuration into the outgoing response. The listener does not edit the
 * response entity. It copies the original status, headers and body into a new ResponseEntity and
 * stores that back on the event.
 */
package com.ixmero.ckfinder.listener;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.event.ResponseEvent;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Custom headers can be added via configuration file.
 */
@Component
public class AddExtraHeadersListener implements Listener<ResponseEvent> {

    @Autowired
    Config config;


    @Override
    public void onApplicationEvent (ResponseEvent event) {
        ResponseEntity<?> originalResponseEntity = event.getResponseEntity();
        Map<String, String> extraHeaders = config.getExtraHeaders();

        if (originalResponseEntity == null || extraHeaders == null || extraHeaders.isEmpty()) {
            // Nothing to do here.
            return;
        }

        // Every value of a header with several values is copied.
        HttpHeaders headers = new HttpHeaders();
        headers.addAll(originalResponseEntity.getHeaders());
        for (Map.Entry<String, String> extraHeaderEntry : extraHeaders.entrySet()) {
            // set replaces every existing value under that name, so a configured header overrides
            // the original one. For example, an original "Cache-Control: no-cache" with a
            // configured "Cache-Control: private" leaves only "private".
            headers.set(extraHeaderEntry.getKey(), extraHeaderEntry.getValue());
        }

        ResponseEntity<?> extraHeadersResponseEntity = ResponseEntity.status(originalResponseEntity.getStatusCode())
                .headers(headers).body(originalResponseEntity.getBody());

        event.setResponseEntity(extraHeadersResponseEntity);
    }

}
