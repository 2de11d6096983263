package com.ixmero.ckfinder.authentication;

/**
 * Authenticates the request made by the user, checking if the user should be allowed
 * to use the API.
 */
public interface Authenticator {

    /**
     * Check if request is allowed.

     * @return boolean True if user is allowed, false otherwise
     */
    boolean authenticate();

}
