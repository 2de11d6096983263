/*
 * Reports the width, height and byte size of an image in the working folder. The file must exist
 * and have a supported image extension. Cached metadata from the resized image manager is used
 * when present. Otherwise the image is decoded, its file size is read from the backend, and both
 * are written to the cache for later requests.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.Image;
import com.ixmero.ckfinder.image.ImageSize;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Returns basic properties for the passed image.
 */
@RequiredMethod("GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class ImageInfo implements Command {
    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ResizedImageManager resizedImageManager;

    @Override
    public ResponseEntity handle() {
        String fileName = request.getParameter("fileName");

        ResourceType resourceType = workingFolder.getResourceType();
        String folderPath = workingFolder.getCurrentFolderPath();

        // Existence is checked before the format, so a missing file gives a not-found error even
        // if its extension is unsupported.
        if (!workingFolder.hasFile(fileName)) {
            throw new FileNotFoundException();
        }

        if (!Image.isSupportedFormat(StringUtils.getFilenameExtension(fileName))) {
            throw new InvalidRequestException("Unsupported image type");
        }

        Map<String, Object> imageInfo = resizedImageManager.getCachedImageMetadata(
                resourceType, folderPath, fileName);

        long fileSize;
        int width;
        int height;

        // A cache miss is the only path that reads and decodes the image. Caching the result
        // afterwards lets later calls, and GetResizedImages' originalSize, use the stored values.
        if (imageInfo == null) {
            Image image = Image.create(workingFolder.readFile(fileName));
            // The size comes from the backend rather than from the decoded image, so it is the
            // stored file's byte count.
            fileSize = resourceType.getBackend().getFileSize(resourceType, folderPath, fileName);

            ImageSize imageSize = image.getSize();
            width = imageSize.getWidth();
            height = imageSize.getHeight();

            resizedImageManager.cacheImageMetadata(resourceType, folderPath, fileName, imageSize, fileSize);
        } else {
            // Cached values are read through Integer casts, so the cache entry must hold width,
            // height and size as Integer objects.
            width = (Integer)imageInfo.get("width");
            height = (Integer)imageInfo.get("height");
            fileSize = (Integer)imageInfo.get("size");
        }

        Map<String, Object> data = new HashMap<>();
        data.put("width", width);
        data.put("height", height);
        data.put("size", fileSize);
        return ResponseEntity.ok(data);
    }
}
