package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.image.ThumbManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Renames a file of the working folder, with its resized copies and cached image metadata.
 */
@RequiredMethod("POST")
@RequiredPermissions(Permission.FILE_RENAME)
public class RenameFile implements Command {

    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ResizedImageManager resizedImageManager;

    @Autowired
    ThumbManager thumbManager;

    @Override
    public ResponseEntity handle() {
        String fileName = request.getParameter("fileName");
        // The backend checks both names and may sanitize the new one; the name it returns is the
        // one on disk.
        String newFileName = workingFolder.renameFile(fileName, request.getParameter("newFileName"));

        // Runs after the rename, so resized copies move only when the rename has succeeded.
        resizedImageManager.renameResizedImages(workingFolder.getResourceType(), workingFolder.getCurrentFolderPath(),
                fileName, newFileName);
        // Thumbnails of the old name are deleted, not renamed.
        thumbManager.deleteThumbs(workingFolder.getResourceType(), workingFolder.getCurrentFolderPath(), fileName);

        Map<String, Object> data = new HashMap<>();
        // "name" is the name that was sent, and "newName" is the name the backend returned.
        data.put("name", fileName);
        data.put("newName", newFileName);
        data.put("renamed", 1);

        return ResponseEntity.ok(data);
    }
}
