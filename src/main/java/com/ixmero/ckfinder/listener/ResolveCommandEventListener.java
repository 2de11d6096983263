/*
 * Looks up the Command for the event's command name in the CommandFactory and sets it on the
 * event, unless an earlier listener already set one.
 */
package com.ixmero.ckfinder.listener;

import com.ixmero.ckfinder.command.Command;
import com.ixmero.ckfinder.command.CommandFactory;
import com.ixmero.ckfinder.event.ResolveCommandEvent;
import com.ixmero.ckfinder.exception.InvalidCommandException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResolveCommandEventListener implements Listener<ResolveCommandEvent> {

    @Autowired
    CommandFactory commandFactory;

    @Override
    public void onApplicationEvent (ResolveCommandEvent event) {
        if (event.hasCommand()) {
            // command already resolved
            return;
        }

        try {
            Command command = commandFactory.getCommand(event.getCommandName());
            event.setCommand(command);
        } catch (Exception e) {
            throw new InvalidCommandException("Invalid command");
        }

    }

}
