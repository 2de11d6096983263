/*
 * Moves files by copying each one with the inherited CopyFiles logic, then deleting the source and
 * its resized images. The reply counts the moves that succeeded. Any failures that were collected
 * in the shared errors list are reported under a MOVE_FAILED error.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.resourcetype.ResourceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * Command responsible for moving files between different locations, it uses exactly same arguments as
 * {@link CopyFiles CopyFiles}
 *
 * @see CopyFiles
 */
@RequiredMethod("POST")
@RequiredPermissions({Permission.FILE_RENAME, Permission.FILE_CREATE, Permission.FILE_DELETE})
public class MoveFiles extends CopyFiles {

    @Override
    public ResponseEntity handle() {
        // The file list is parsed by CopyFiles, so move requests use the same parameters as copy
        // requests.
        List<Map<String, String>> copiedFiles = getFiles();

        Map<String, Object> data = new HashMap<>();
        int moved = 0;

        // Each entry is handled on its own, so one failure does not stop the others. Only full
        // moves are counted.
        for (Map<String, String> movedFile: copiedFiles) {
            if (doMove(movedFile)) {
                moved++;
            }
        }

        data.put("moved", moved);

        if (!errors.isEmpty()) {
            Map<String, Object> error = new HashMap<>();
            error.put("number", ErrorCode.MOVE_FAILED);
            error.put("errors", errors);
            data.put("error", error);
        }

        return ResponseEntity.ok(data);
    }

    // A file counts as moved only when both the copy and the source delete succeed.
    protected boolean doMove(Map<String, String> movedFile) {
        String resourceTypeName = movedFile.get("type");
        String folderPath = movedFile.get("folder");
        String fileName = movedFile.get("name");

        ResourceType resourceType = resourceTypeFactory.getResourceType(resourceTypeName);
        Backend backend = resourceType.getBackend();

        // If the copy fails, the source is left untouched and no delete is attempted. Any error is
        // left for doCopy to record.
        if (!doCopy(movedFile)) {
            return false;
        }

        try {
            backend.deleteFile(resourceType, folderPath, fileName);
            resizedImageManager.deleteResizedImages(resourceType, folderPath, fileName);
            return true;
        } catch (Exception ex) {
            // If deleting the source or its resized images fails, the copy made above stays in
            // place, but the entry is recorded as ACCESS_DENIED and not counted.
            addError(ErrorCode.ACCESS_DENIED, movedFile);
            return false;
        }
    }

    // Per-file permissions for moves are view and delete, unlike the class-level permissions of
    // rename, create and delete.
    @Override
    public Permission[] getRequiredFilePermissions() {
        return new Permission[] {Permission.FILE_VIEW, Permission.FILE_DELETE};
    }
}
