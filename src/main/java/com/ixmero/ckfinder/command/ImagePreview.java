/*
 * Streams an image from the working folder, optionally scaled to a requested size, with a matching
 * content type and cache headers. Requests are rejected for unsupported extensions, invalid file
 * names or missing files, in that order, before any file data is read.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.Image;
import com.ixmero.ckfinder.image.ImageSize;
import com.ixmero.ckfinder.utils.FormatUtils;
import com.ixmero.ckfinder.utils.HttpUtils;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@RequiredMethod("GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class ImagePreview implements Command {
    @Autowired
    Config config;

    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Override
    public ResponseEntity handle() throws Exception {
        String fileName = request.getParameter("fileName");

        // The extension check comes first, so any request for a non-image name fails without
        // touching the backend.
        if (!Image.isSupportedFormat(StringUtils.getFilenameExtension(fileName))) {
            throw new InvalidRequestException("Unsupported image type");
        }

        // The file name is validated before hasFile and readFile use it to reach the storage.
        if (!workingFolder.getBackend().isValidFileName(fileName)) {
            throw new InvalidRequestException("Invalid file name");
        }

        if (!workingFolder.hasFile(fileName)) {
            throw new FileNotFoundException("File not found: " +
                    PathUtils.combinePaths(workingFolder.getCurrentFolderPath(), fileName));
        }

        // The size parameter is parsed into width and height. Scaling happens only if both are
        // positive. For example, "200x150" resizes, while a size with a zero dimension returns the
        // image at its stored size.
        ImageSize requestedSize = FormatUtils.parseImageSize(request.getParameter("size"));
        InputStream fileStream = workingFolder.readFile(fileName);
        Image image = Image.create(fileStream);

        if (requestedSize.getWidth() > 0 && requestedSize.getHeight() > 0) {
            image.resize(requestedSize);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, image.getMimeType());
        // The cache lifetime comes from configuration, so browsers can reuse previews for that
        // long.
        HttpUtils.addCacheHeaders(headers, config.getCacheConfig().getImagePreviewCacheLifetime());


        // The response body is the image's encoded stream after any resize, not the stored file
        // stream.
        return new ResponseEntity(image.getInputStream(), headers, HttpStatus.OK);
    }
}
