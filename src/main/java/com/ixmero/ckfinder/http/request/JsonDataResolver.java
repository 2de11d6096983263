/*
 * Reads the jsonData request parameter as a JSON object and exposes a fixed set of its entries as
 * request attributes named "ckfinder." plus the key. isJsonData reports whether the parameter is
 * present. resolveJsonData parses it through parseJsonData, sets the attributes on the same
 * request and returns that request.
 */
package com.ixmero.ckfinder.http.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JsonDataResolver {

    /**
     * Only these keys are copied; every other top-level key in the JSON is dropped.
     */
    private static final List<String> ALLOWED_KEYS = Arrays.asList("files", "ckCsrfToken");

    private static final String JSON_DATA_PARAM = "jsonData";

    public boolean isJsonData(HttpServletRequest request) {
        return request != null && request.getParameter(JSON_DATA_PARAM) != null;
    }

    /**
     * Copies allowed keys of the JSON data parameter into request attributes prefixed with "ckfinder.".
     */
    public HttpServletRequest resolveJsonData(HttpServletRequest request) {
        Map<String, Object> jsonParameters = parseJsonData(request);

        // Unparseable or empty JSON leaves the request untouched.
        if (jsonParameters != null && !jsonParameters.isEmpty()) {
            for (Map.Entry<String, Object> entry : jsonParameters.entrySet()) {
                String key = entry.getKey();
                // Given {"files":[...],"x":1}, only the attribute ckfinder.files is set.
                if (ALLOWED_KEYS.contains(key)) {
                    request.setAttribute("ckfinder." + key, entry.getValue());
                }
            }
        }

        return request;
    }

    /**
     * Returns json data, or null if it cannot be parsed.
     */
    protected Map<String, Object> parseJsonData(HttpServletRequest request) {
        String jsonData = request.getParameter(JSON_DATA_PARAM);
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> parameters;

        // Any parse failure, such as malformed text or a JSON array instead of an object, yields
        // null instead of an exception.
        try {
            TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
            };
            parameters = mapper.readValue(jsonData, typeRef);
        } catch (Exception e) {
            return null;
        }

        return parameters;
    }

}
