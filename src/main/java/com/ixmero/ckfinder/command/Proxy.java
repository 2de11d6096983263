/*
 * Streams a file of the current working folder, or one of its existing resized copies, after the
 * backend accepts both names and the original is found. The copy is looked up through
 * ResizedImageManager by the original's resource type, folder and name plus the "thumbnail" name;
 * it is only looked up here, never created. The content type comes from the servlet context for an
 * original and from the resized image for a copy.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.ResizedImage;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.utils.HttpUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Streams a file of the working folder, or one of its resized copies, through the connector. Its
 * URLs come from WorkingFolder when a backend uses the proxy command.
 */
@RequiredMethod("GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class Proxy implements Command {
    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ResizedImageManager resizedImageManager;

    @Autowired
    ServletContext servletContext;

    @Override
    public ResponseEntity handle() throws Exception {
        String fileName = request.getParameter("fileName");
        String thumbnail = request.getParameter("thumbnail");
        String cache = request.getParameter("cache");

        // fileName is validated even when the parameter is absent, while thumbnail is validated
        // only when given.
        if (!workingFolder.getBackend().isValidFileName(fileName)
                || (thumbnail != null && !workingFolder.getBackend().isValidFileName(thumbnail))) {
            throw new InvalidRequestException("Invalid file name");
        }

        // The original must exist even when a resized copy is asked for, so a copy whose original
        // is gone is not served.
        if (!workingFolder.hasFile(fileName)) {
            throw new FileNotFoundException("File not found: " + fileName);
        }

        InputStream inputStream;
        String mimeType;
        if (thumbnail == null) {
            inputStream = workingFolder.readFile(fileName);
            mimeType = servletContext.getMimeType(fileName);
        } else {
            ResizedImage resizedImage = resizedImageManager.getExistingResizedImage(workingFolder.getResourceType(),
                    workingFolder.getCurrentFolderPath(), fileName, thumbnail);
            if (resizedImage == null) {
                throw new FileNotFoundException("Resized image not found: " + thumbnail);
            }
            inputStream = resizedImage.getInputStream();
            mimeType = resizedImage.getMimeType();
        }

        HttpHeaders headers = new HttpHeaders();
        // When neither source knows the type, the generic binary type is sent.
        headers.add(HttpHeaders.CONTENT_TYPE, mimeType != null ? mimeType : "application/octet-stream");
        // Cache headers are added only when "cache" is present. Its value must parse as an int, or
        // parseInt throws NumberFormatException.
        if (cache != null) {
            HttpUtils.addCacheHeaders(headers, Integer.parseInt(cache));
        }

        // The open stream itself is the body, so the content is read while the answer is written,
        // not in this method.
        return new ResponseEntity(inputStream, headers, HttpStatus.OK);
    }
}
