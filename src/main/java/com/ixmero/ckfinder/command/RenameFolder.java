/*
 * Renames the current folder through WorkingFolder, moves the cached image metadata from the old
 * path prefix to the new one, and answers with the new name and path. The rename must come first,
 * because the new path is built from the name WorkingFolder returns, not from the raw request
 * parameter.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.utils.PathUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Renames the current folder of the working folder and moves its cached image metadata along.
 */
@RequiredMethod("POST")
@RequiredPermissions(Permission.FOLDER_RENAME)
public class RenameFolder implements Command {

    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ResizedImageManager resizedImageManager;

    @Override
    public ResponseEntity handle() {
        String currentFolderPath = workingFolder.getCurrentFolderPath();
        // As in DeleteFolder, the root of a resource type stays as it is.
        if (currentFolderPath.equals("/")) {
            throw new InvalidRequestException("Cannot rename resource type root folder");
        }

        String newFolderName = workingFolder.rename(request.getParameter("newFolderName"));
        // The new path is the parent folder's path joined with the returned name and then
        // normalized. It is the same shape as the old path, which the metadata move below needs.
        String newFolderPath = PathUtils.normalizePath(
                PathUtils.combinePaths(workingFolder.getParentFolderPath(), newFolderName));

        // Without this move, metadata keyed by the old prefix would no longer match any file of
        // the renamed folder.
        resizedImageManager.changeCachedImageMetadataPrefix(workingFolder.getResourceType(), currentFolderPath,
                newFolderPath);

        Map<String, Object> data = new HashMap<>();
        data.put("newName", newFolderName);
        data.put("newPath", newFolderPath);
        data.put("renamed", 1);

        return ResponseEntity.ok(data);
    }
}
