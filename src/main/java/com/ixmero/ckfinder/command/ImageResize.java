/*
 * Produces, or reuses, a resized copy of an image in the working folder at a requested size, and
 * returns its URL. It needs both view and resize permission. The file name, image format and file
 * existence are checked in turn before the resized image manager is asked for the variant.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.Image;
import com.ixmero.ckfinder.image.ImageSize;
import com.ixmero.ckfinder.image.ResizedImage;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.utils.FormatUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

@RequiredMethod("POST")
@RequiredPermissions({Permission.FILE_VIEW, Permission.IMAGE_RESIZE})
public class ImageResize implements Command {
    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ResizedImageManager resizedImageManager;

    @Override
    public ResponseEntity handle() throws Exception {
        String fileName = request.getParameter("fileName");

        Backend backend = workingFolder.getBackend();
        // The size is parsed before validation, but it is only used once all checks pass.
        ImageSize requestedSize = FormatUtils.parseImageSize(request.getParameter("size"));

        // The backend validates the name before it is used to look up the file.
        if (!backend.isValidFileName(fileName)) {
            throw new InvalidRequestException("Invalid file name");
        }

        String ext = StringUtils.getFilenameExtension(fileName);
        if (!Image.isSupportedFormat(ext)) {
            throw new InvalidRequestException("Unsupported image format");
        }

        // Only files that exist can be resized, which keeps the manager from being called with a
        // name that has no source image.
        if (!workingFolder.hasFile(fileName)) {
            throw new FileNotFoundException("Could't find image to resize");
        }

        // The manager returns a resized image for the requested size, and its file name identifies
        // the variant in the URL below.
        ResizedImage resizedImage = resizedImageManager.getResizedImage(workingFolder, fileName, requestedSize);

        Map<String, Object> data = new HashMap<>();
        // The URL is built from both the original name and the variant name, the same form
        // GetFileUrl uses for its thumbnail parameter.
        data.put("url", workingFolder.getResizedImageUrl(fileName, resizedImage.getFileName()));
        return ResponseEntity.ok(data);
    }

}
