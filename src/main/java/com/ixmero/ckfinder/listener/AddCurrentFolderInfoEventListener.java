/*
 * Adds current-folder context to command results after a command runs. It reads the response and
 * request from the AfterCommandEvent and returns early in four cases: there is no response, the
 * request carries the "ckfinder.skipFolderInfo" attribute, the body is not a Map, or the command
 * is Init or QuickUpload. Otherwise it writes the resource type name and a folder entry into the
 * body map in place, using state read from the injected WorkingFolder.
 */
package com.ixmero.ckfinder.listener;

import com.ixmero.ckfinder.event.AfterCommandEvent;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.filesystem.WorkingFolder;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AddCurrentFolderInfoEventListener implements Listener<AfterCommandEvent> {
    /**
     * Commands for which we don't want to return currentFolder info
     */
    private static final List<String> SKIP_FOR_COMMANDS = Arrays.asList("Init", "QuickUpload");

    @Autowired
    WorkingFolder workingFolder;


    @Override
    public void onApplicationEvent (AfterCommandEvent event) {
        ResponseEntity<?> responseEntity = event.getResponseEntity();
        HttpServletRequest request = event.getRequest();

        if (responseEntity == null || request.getAttribute("ckfinder.skipFolderInfo") != null) {
            return;
        }

        Object responseBody = responseEntity.getBody();

        if (!(responseBody instanceof Map) || SKIP_FOR_COMMANDS.contains(event.getCommandName())) {
            // Extra data can be added only to Map responses
            return;
        }

        // Unchecked cast. The body map is changed directly, so the added keys show up in the
        // response the event already holds without building a new one.
        Map<String, Object> commandResult = (Map<String, Object>) responseBody;

        commandResult.put("resourceType", workingFolder.getResourceType().getName());

        Map<String, Object> currentFolder = new HashMap<>();
        currentFolder.put("path", workingFolder.getCurrentFolderPath());
        currentFolder.put("acl", workingFolder.getAclMask());

        Backend backend = workingFolder.getBackend();
        // The "url" key is present only when the backend has a base URL. With a null base URL the
        // folder entry holds just "path" and "acl".
        if (backend.getBaseUrl() != null) {
            currentFolder.put("url", workingFolder.getUrl());
        }

        commandResult.put("currentFolder", currentFolder);
    }

}
