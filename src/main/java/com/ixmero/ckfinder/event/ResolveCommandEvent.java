package com.ixmero.ckfinder.event;

import com.ixmero.ckfinder.command.Command;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Published when resolving the command instance.
 */
public class ResolveCommandEvent extends RequestContextAwareEvent {

    private String commandName;

    /**
     * Command instance set by a listener
     */
    private Command command;

    /**
     * The command starts as null. A listener resolves it by calling setCommand.
     */
    public ResolveCommandEvent(Object source, String commandName, HttpServletRequest request, HttpServletResponse response) {
        super(source, request, response);
        this.commandName = commandName;
    }

    public String getCommandName() {
        return commandName;
    }

    /**
     * @return Command to be executed
     */
    public Command getCommand() {
        return command;
    }

    /**
     * Set command instance in the listener.
     * @param command Command instance to be executed
     */
    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * False means no listener has set a command for this name.
     */
    public boolean hasCommand(){
        return command != null;
    }
}
