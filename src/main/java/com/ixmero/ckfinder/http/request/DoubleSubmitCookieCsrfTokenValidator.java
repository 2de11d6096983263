package com.ixmero.ckfinder.http.request;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Double submit cookie CSRF protection: the token in the cookie must match the token sent with the request.
 */
@Component
public class DoubleSubmitCookieCsrfTokenValidator implements CsrfTokenValidator {
    /**
     * Name of the cookie containing the CSRF Token.
     */
    private static final String COOKIE_NAME = "ckCsrfToken";

    /**
     * Name of the POST parameter containing the CSRF Token.
     */
    private static final String PARAMETER_NAME = "ckCsrfToken";

    /**
     * Tokens shorter than this fail even when cookie and parameter match.
     */
    private static final int MIN_TOKEN_LENGTH = 32;

    @Override
    public boolean isValidRequest(HttpServletRequest request) {
        // A null request is rejected rather than throwing.
        if (request == null) {
            return false;
        }

        String headerToken = getCookieValue(request, COOKIE_NAME);
        String postToken = request.getParameter(PARAMETER_NAME);
        if (postToken == null) {
            // Falls back to the attribute set by JsonDataResolver when the token came inside
            // jsonData, so that resolver must run first.
            postToken = (String) request.getAttribute("ckfinder." + PARAMETER_NAME);
        }
        // Missing or short tokens on either side fail before comparing, so two empty values never
        // match.
        if (headerToken == null || postToken == null || headerToken.length() < MIN_TOKEN_LENGTH || postToken.length() < MIN_TOKEN_LENGTH) {
            return false;
        }

        return headerToken.equals(postToken);
    }

    /**
     * Returns the value of the provided cookie.
     *
     * @param request  instance of the <code>HttpServletRequest</code> to get the cookie from
     * @param cookieName name of the cookie
     */
    protected static String getCookieValue(HttpServletRequest request, String cookieName) {
        // getCookies returns null when the request has no cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with a matching name wins; later duplicates are ignored.
                if (cookie.getName().equals(cookieName)) {
                    return cookie.getValue();
                }
            }
        }

        return null;
    }

}
