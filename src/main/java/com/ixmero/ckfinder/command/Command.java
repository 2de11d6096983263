package com.ixmero.ckfinder.command;

import org.springframework.http.ResponseEntity;

/**
 * Represents CKFinder API command.
 */
public interface Command {

    /**
     * Handles the command action. In this method you could do any operations desired
     * by this command (in the scope of CKFinder). It should return ResponseEntity object
     * @return ResponseEntity
     * @throws Exception When it's not possible to handle command
     */
    ResponseEntity handle() throws Exception;

}
