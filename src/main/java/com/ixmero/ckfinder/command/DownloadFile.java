/*
 * Streams one file from the working folder as a browser download. The fileName request parameter
 * is checked three times, in order. First the resource type's backend must accept the name. Then
 * its extension must be allowed for the resource type. Finally the file must exist in the working
 * folder. Each failed check throws its own exception. When all three pass, the file's stream
 * becomes the response body, sent with download headers.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.InvalidFilenameExtensionException;
import com.ixmero.ckfinder.exception.InvalidNameException;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Built-in implementation of "DownloadFile" command.
 * This command will return a file that should be downloaded in the browser.
 * @see Command
 */
@RequiredMethod(value = "GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class DownloadFile implements Command {

    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    /**
     * Handles the command action.
     */
    @Override
    public ResponseEntity handle() {

        // A missing parameter yields null, which is passed to the name check unchanged.
        String fileName = request.getParameter("fileName");
        ResourceType resourceType = workingFolder.getResourceType();
        Backend backend = resourceType.getBackend();

        // The name check runs first, so the extension and existence checks only ever see names the
        // backend accepts.
        if (!backend.isValidFileName(fileName)) {
            throw new InvalidNameException("Invalid file name: " + fileName);
        }

        if (!resourceType.isAllowedExtension(StringUtils.getFilenameExtension(fileName))) {
            throw new InvalidFilenameExtensionException();
        }

        // Existence is checked after the extension, so a disallowed type is reported as an
        // extension error, not as file not found.
        if (!workingFolder.hasFile(fileName)) {
            throw new FileNotFoundException("File not found: " + fileName);
        }

        // The stream is not closed here; it is handed to the response as its body.
        InputStream inputStream = workingFolder.readFile(fileName);

        HttpHeaders headers = new HttpHeaders();
        // The octet-stream type combined with nosniff keeps browsers from rendering the content
        // inline.
        headers.add("Content-Type", String.format("application/octet-stream; name=\"%s\"", fileName));
        headers.add("X-Content-Type-Options", "nosniff");
        headers.add("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
        // The length is the byte size reported by the working folder, written as a decimal string.
        headers.add("Content-Length", String.valueOf(workingFolder.getFileSize(fileName)));


        return new ResponseEntity(inputStream, headers, HttpStatus.OK);
    }

}
