package com.ixmero.ckfinder.event;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;

/**
 * Published before executing the selected command.
 */
public class BeforeCommandEvent extends RequestContextAwareEvent{
    /**
     * Going to execute command name
     */
    private final String commandName;

    /**
     * Response that can be set in a listener.
     */
    private ResponseEntity responseEntity;

    /**
     * The response entity starts as null and stays null unless a listener sets one.
     */
    public BeforeCommandEvent(Object source, String commandName, HttpServletRequest request, HttpServletResponse response) {
        super(source, request, response);
        this.commandName = commandName;
    }

    public String getCommandName() {
        return commandName;
    }

    public ResponseEntity getResponseEntity() {
        return responseEntity;
    }

    /**
     * Returns this for chaining. A non-null entity lets a listener supply a response ahead of the
     * command.
     */
    public BeforeCommandEvent setResponseEntity(ResponseEntity responseEntity) {
        this.responseEntity = responseEntity;
        return this;
    }
}
