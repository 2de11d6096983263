package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.exception.UnauthorizedException;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * Built-in implementation of "CopyFiles" command.
 * This command will copy the given source files to the CURRENT FOLDER.
 * Destination folder is set in working folder.
 *
 * The response will be JSON containing number of copied files (if any) or error.
 *
 */
@RequiredMethod(value = "POST")
@RequiredPermissions({Permission.FILE_RENAME, Permission.FILE_CREATE, Permission.FILE_DELETE})
public class CopyFiles extends MultiFileCommand {

    /**
     * Handles the command action.
     */
    @Override
    public ResponseEntity handle() {
        List<Map<String, String>> copiedFiles = getFiles();

        // Every source entry is validated before any copy, so one invalid entry rejects the whole
        // request with nothing copied.
        for (Map<String, String> copiedFile : copiedFiles) {
            this.validateSourceFile(copiedFile);
        }

        Map<String, Object> data = new HashMap<>();

        int copied = 0;
        // A failed copy does not stop the loop; it adds to errors and the remaining files are
        // still tried.
        for (Map<String, String> copiedFile : copiedFiles) {
            if (this.doCopy(copiedFile)) {
                copied++;
            }
        }

        data.put("copied", copied);

        // Error 301 wraps the per-file errors, while copied still reports how many files
        // succeeded.
        if (!errors.isEmpty()) {
            Map<String, Object> error = new HashMap<>();
            error.put("number", ErrorCode.COPY_FAILED);
            error.put("errors", errors);

            data.put("error", error);
        }

        return ResponseEntity.ok(data);
    }

    /**
     * Checks the description of a source file given in the request.
     * @param file Map describing a source file to copy from
     */
    private void validateSourceFile(Map<String, String> file) {
        // A key that is present but mapped to null counts as missing.
        for (String requiredKey : new String[] { "type", "folder", "name" }) {
            if (file.get(requiredKey) == null) {
                throw new InvalidRequestException("Invalid input format. No required key found: " + requiredKey);
            }
        }

        String resourceTypeName = file.get("type");
        String folderPath = file.get("folder");
        String fileName = file.get("name");

        Backend sourceBackend = resourceTypeFactory.getResourceType(resourceTypeName).getBackend();

        if (!PathUtils.isValidPath(folderPath)) {
            throw new InvalidRequestException("Invalid folder path: " + folderPath);
        }

        if (!sourceBackend.isValidFileName(fileName)) {
            throw new InvalidRequestException("Invalid file name: " + fileName);
        }

        if (sourceBackend.isHiddenPath(folderPath) || sourceBackend.isHiddenFile(fileName)) {
            throw new InvalidRequestException("Source file is hidden");
        }

        // Sources only need FILE_VIEW in their own folder; the class-level permissions apply to
        // the working folder.
        if (!acl.check(resourceTypeName, folderPath).allowsFor(Permission.FILE_VIEW)) {
            throw new UnauthorizedException(String.format(
                    "CKFinder ACL rules for folder %s in resource type %s do not allow for viewing files",
                    folderPath, resourceTypeName
            ));
        }
    }

    /**
     * Performs a files copy.
     * @param copiedFile Map describing a source file to copy from
     * @return boolean true on success, false otherwise
     */
    protected boolean doCopy(Map<String, String> copiedFile) {
        String sourceResourceTypeName = copiedFile.get("type");
        String sourceFolderPath = copiedFile.get("folder");
        String sourceFileName = copiedFile.get("name");

        String options = copiedFile.get("options");

        // Substring checks, so a value such as "overwrite,autorename" sets both flags, and
        // overwrite then takes precedence.
        boolean overwrite = options != null && options.contains("overwrite");
        boolean autorename = options != null && options.contains("autorename");


        ResourceType sourceResourceType = resourceTypeFactory.getResourceType(sourceResourceTypeName);
        Backend sourceBackend = sourceResourceType.getBackend();

        ResourceType targetResourceType = workingFolder.getResourceType();
        String targetFolderPath = workingFolder.getCurrentFolderPath();
        Backend targetBackend = targetResourceType.getBackend();


        String fileNameExtension = StringUtils.getFilenameExtension(sourceFileName);

        // source folder and target folder are equal
        if (sourceResourceType.getName().equals(targetResourceType.getName())
                && PathUtils.normalizePath(sourceFolderPath).equals(PathUtils.normalizePath(targetFolderPath))) {
            this.addError(ErrorCode.SOURCE_AND_TARGET_PATH_EQUAL, copiedFile);
            return false;
        }

        // file extension must be allowed both in source and in target resource type
        if (!targetResourceType.isAllowedExtension(fileNameExtension) ||
                !sourceResourceType.isAllowedExtension(fileNameExtension)) {
            this.addError(ErrorCode.INVALID_EXTENSION, copiedFile);
            return false;
        }

        // source file must exist
        if (!sourceBackend.hasFile(sourceResourceType, sourceFolderPath, sourceFileName)) {
            this.addError(ErrorCode.FILE_NOT_FOUND, copiedFile);
            return false;
        }

        // file size must be correct
        long sourceFileSize = sourceBackend.getFileSize(sourceResourceType, sourceFolderPath, sourceFileName);
        if (!targetResourceType.isAllowedFileSize(sourceFileSize)) {
            this.addError(ErrorCode.UPLOADED_TOO_BIG, copiedFile);
            return false;
        }

        // If the target exists: no flag gives error 115, autorename alone picks a new name, and
        // overwrite keeps the name and replaces the file.
        String targetFileName = sourceFileName;
        if (targetBackend.hasFile(targetResourceType, targetFolderPath, targetFileName)) {
             if (!overwrite && !autorename) {
                 addError(ErrorCode.ALREADY_EXIST, copiedFile);
                 return false;
             } else if (!overwrite) {
                 targetFileName = targetBackend.autorenameFile(targetResourceType, targetFolderPath, targetFileName);
             }
        }

        // The stream is closed after the write. A failure while copying resized images leaves the
        // main file written, yet the entry is still reported as 104 and not counted.
        try (InputStream in = sourceBackend.readFile(sourceResourceType, sourceFolderPath, sourceFileName)) {
            targetBackend.writeFile(targetResourceType, targetFolderPath, targetFileName, in);

            //copy resized images to target file location
            resizedImageManager.copyResizedImages(
                    sourceResourceType, sourceFolderPath, sourceFileName,
                    targetResourceType, targetFolderPath, targetFileName
            );
        } catch (Exception e) {
            this.addError(ErrorCode.ACCESS_DENIED, copiedFile);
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
        // Only number, name, type and folder are reported; options are not echoed back.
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
        // Sources are only read, so viewing them is enough.
        return new Permission[] {
                Permission.FILE_VIEW
        };
    }



}
