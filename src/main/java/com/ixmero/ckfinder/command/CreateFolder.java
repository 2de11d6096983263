package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.filesystem.WorkingFolder;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Built-in implementation of "CreateFolder" command.
 * This command will create folder at destination specified by working folder (resource type and current folder).
 */
@RequiredMethod(value = "POST")
@RequiredPermissions(Permission.FOLDER_CREATE)
public class CreateFolder implements Command {

    @Autowired
    private WorkingFolder workingFolder;

    @Autowired
    private HttpServletRequest request;

    /**
     * Handles the command action.
     */
    @Override
    public ResponseEntity handle() {
        // May be null when the parameter is absent; createFolder receives it as given.
        String newFolderName = request.getParameter("newFolderName");
        String createdFolderName = this.workingFolder.createFolder(newFolderName);

        Map<String, Object> data = new HashMap<>();
        data.put("newFolder", createdFolderName);
        // created is 1 when createFolder returns a name and 0 when it returns null; newFolder
        // carries that returned name.
        data.put("created", createdFolderName != null ? 1 : 0);

        return ResponseEntity.ok(data);
    }

}
