package com.ixmero.ckfinder.http.request;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Implementations decide whether a request carries an acceptable CSRF token.
 */
public interface CsrfTokenValidator {
    /**
     * Validates token sent with the request.
     *
     * @param request the request to validate
     * @return True if the token is valid, false otherwise
     */
    public boolean isValidRequest(HttpServletRequest request);
}
