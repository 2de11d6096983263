/*
 * Deletes the working folder and then drops cached resized-image metadata for it, replying with a
 * deleted count of 1. The resource type root "/" is refused with an invalid-request error.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.ResizedImageManager;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Built-in implementation of "DeleteFolder" command.
 * This command will remove the current folder of the working folder.
 */
@RequiredMethod(value = "POST")
@RequiredPermissions(Permission.FOLDER_DELETE)
public class DeleteFolder implements Command {

    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    ResizedImageManager resizedImageManager;

    /**
     * Handles the command action.
     */
    @Override
    public ResponseEntity handle() {
        // The path is read before deletion because it is still needed afterwards to clear the
        // cached image metadata.
        String currentFolderPath = this.workingFolder.getCurrentFolderPath();
        if (currentFolderPath.equals("/")) {
            throw new InvalidRequestException("Cannot delete resource type root folder");
        }

        // If delete throws, the exception propagates and the cached metadata is left untouched.
        this.workingFolder.delete();

        // remove cached image data for folder
        this.resizedImageManager.deleteCachedImageMetadata(
                this.workingFolder.getResourceType(),
                currentFolderPath
        );

        Map<String, Object> data = new HashMap<String, Object>();
        // This line is reached only when delete returned normally, so the count is always 1.
        data.put("deleted", 1);

        return ResponseEntity.ok(data);
    }
}
