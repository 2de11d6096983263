/*
 * Reads the current user's role from an HTTP session attribute whose name is taken from
 * configuration.
 */
package com.ixmero.ckfinder.acl.role;

import com.ixmero.ckfinder.config.Config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionRoleProvider implements AclRoleProvider {

    @Autowired
    HttpServletRequest request;

    @Autowired
    Config config;


    @Override
    public String getRole() {
        // getSession() creates a new session when none exists, so a first request gets an empty
        // session and therefore a null role.
        HttpSession session = request.getSession();
        String roleAttribute = config.getRoleSessionAttribute();

        // Returns null when the attribute is unset; a non-String value makes this cast throw
        // ClassCastException.
        return (String)session.getAttribute(roleAttribute);
    }

}
