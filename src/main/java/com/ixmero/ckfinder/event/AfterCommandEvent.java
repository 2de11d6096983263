/*
 * Carries a command's name and the response it produced, with the servlet request and response, to
 * listeners after the command has run. The name is fixed, but a listener can replace the response.
 */
package com.ixmero.ckfinder.event;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;

/**
 * Published after getting the response from the executed command.
 */
public class AfterCommandEvent extends RequestContextAwareEvent{
    /**
     * Executed command name
     */
    private final String commandName;
    /**
     * Response from the executed command
     */
    private ResponseEntity responseEntity;

    public AfterCommandEvent(Object source, String commandName, ResponseEntity responseEntity, HttpServletRequest request, HttpServletResponse response) {
        super(source, request, response);
        this.commandName = commandName;
        this.responseEntity = responseEntity;
    }

    public String getCommandName() {
        return commandName;
    }

    public ResponseEntity getResponseEntity() {
        return responseEntity;
    }

    /**
     * Lets a listener swap the command's response, and returns this so calls can be chained.
     */
    public AfterCommandEvent setResponseEntity(ResponseEntity responseEntity) {
        this.responseEntity = responseEntity;
        return this;
    }
}
