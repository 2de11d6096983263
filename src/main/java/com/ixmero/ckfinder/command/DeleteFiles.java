package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.exception.InvalidFilenameExtensionException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.exception.UnauthorizedException;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * Built-in implementation of "DeleteFiles" command.
 * This command will delete the files described in the request.
 *
 * The response will be JSON containing number of deleted files (if any) or error.
 *
 */
@RequiredMethod(value = "POST")
@RequiredPermissions(Permission.FILE_DELETE)
public class DeleteFiles extends MultiFileCommand {

    /**
     * Handles the command action.
     */
    @Override
    public ResponseEntity handle() throws Exception {
        List<Map<String, String>> deletedFiles = getFiles();

        // All entries are validated first, so any invalid entry throws before a single file is
        // deleted.
        this.validateInput(deletedFiles);

        Map<String, Object> data = new HashMap<>();

        int deleted = 0;
        for (Map<String, String> deletedFile : deletedFiles) {
            if (this.doDelete(deletedFile)) {
                deleted++;
            }
        }

        data.put("deleted", deleted);

        // Error 302 wraps the per-file errors, while deleted still counts the files that
        // succeeded.
        if (!errors.isEmpty()) {
            Map<String, Object> error = new HashMap<>();
            error.put("number", ErrorCode.DELETE_FAILED);
            error.put("errors", errors);

            data.put("error", error);
        }

        return ResponseEntity.ok(data);
    }

    /**
     * Checks the user input data
     * @param files Array of maps describing files to delete
     */
    protected void validateInput(List<Map<String, String>> files) {
        // A null or empty list is a request error rather than a zero count.
        if (files == null || files.isEmpty()) {
            throw new InvalidRequestException("No files to delete");
        }

        String[] requiredKeys = new String[] { "type", "folder", "name" };

        for (Map<String, String> file : files) {
            for (String requiredKey : requiredKeys) {
                // Only key presence is checked here; a key mapped to null passes.
                if (!file.containsKey(requiredKey)) {
                    throw new InvalidRequestException("Invalid input format. No required key found: " + requiredKey);
                }
            }

            String resourceTypeName = file.get("type");
            String folderPath = file.get("folder");
            String fileName = file.get("name");

            ResourceType resourceType = resourceTypeFactory.getResourceType(resourceTypeName);

            Backend sourceBackend = resourceType.getBackend();

            if (!PathUtils.isValidPath(folderPath)) {
                throw new InvalidRequestException("Invalid folder path: " + folderPath);
            }

            if (!sourceBackend.isValidFileName(fileName)) {
                throw new InvalidRequestException("Invalid file name: " + fileName);
            }

            String fileNameExtension = StringUtils.getFilenameExtension(fileName);
            // A disallowed extension throws and fails the whole request instead of being recorded
            // for one file.
            if (!resourceType.isAllowedExtension(fileNameExtension)) {
                throw new InvalidFilenameExtensionException(String.format(
                        "%s file name extension is not allowed for resource type %s",
                        fileNameExtension, resourceType.getName()
                ));
            }

            if (sourceBackend.isHiddenPath(folderPath) || sourceBackend.isHiddenFile(fileName)) {
                throw new InvalidRequestException("Source file is hidden");
            }

            // Each file's own folder is checked, since entries may name folders other than the
            // current one.
            if (!acl.check(resourceTypeName, folderPath).allowsFor(Permission.FILE_DELETE)) {
                throw new UnauthorizedException(String.format(
                        "CKFinder ACL rules for folder %s in resource type %s do not allow for deleting files",
                        folderPath, resourceTypeName
                ));
            }
        }
    }

    /**
     * Performs delete of single file
     * @param deletedFile Map describing a file to delete
     * @return boolean true on success, false otherwise
     */
    protected boolean doDelete(Map<String, String> deletedFile) {
        String resourceTypeName = deletedFile.get("type");
        String folderPath = deletedFile.get("folder");
        String fileName = deletedFile.get("name");

        ResourceType resourceType = resourceTypeFactory.getResourceType(resourceTypeName);

        Backend backend = resourceType.getBackend();

        // A missing file is reported as 117 and not counted; the remaining files are still
        // processed.
        if (!backend.hasFile(resourceType, folderPath, fileName)) {
            this.addError(ErrorCode.FILE_NOT_FOUND, deletedFile);
            return false;
        }

        try {
            // If removing resized versions fails, the file is already gone but is still reported
            // as 104 and not counted.
            backend.deleteFile(resourceType, folderPath, fileName);

            // remove resized versions of the deleted image
            resizedImageManager.deleteResizedImages(resourceType, folderPath, fileName);
        } catch (Exception e) {
            this.addError(ErrorCode.ACCESS_DENIED, deletedFile);
            return false;
        }

        return true;
    }

    /**
     * Adds an error to the errors list.
     * @param errorCode CKFinder error code
     * @param file Map describing file related to an error
     */
    protected void addError(int errorCode, Map<String, String> file) {
        Map<String, Object> error = new HashMap<>();
        error.put("number", errorCode);
        error.put("name", file.get("name"));
        error.put("type", file.get("type"));
        error.put("folder", file.get("folder"));

        errors.add(error);
    }

    /**
     * Returns the list of permissions required by this command to run on its source files.
     * @return Permission list
     */
    @Override
    public Permission[] getRequiredFilePermissions() {
        return new Permission[] {
                Permission.FILE_DELETE
        };
    }

}
