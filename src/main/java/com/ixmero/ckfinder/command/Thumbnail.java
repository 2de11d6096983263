/*
 * Serves a thumbnail of an image in the current folder for the "size" parameter. Three checks come
 * first: a supported image extension, a name the backend accepts, and a file that is present.
 * ThumbManager then gets the thumbnail by resource type, folder, name and parsed size. The answer
 * streams it with its own MIME type and with cache headers whose lifetime comes from the cache
 * config. Nothing else runs while thumbnails are disabled.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.exception.CKFinderException;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.Image;
import com.ixmero.ckfinder.image.Thumb;
import com.ixmero.ckfinder.image.ThumbManager;
import com.ixmero.ckfinder.utils.FormatUtils;
import com.ixmero.ckfinder.utils.HttpUtils;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Streams a thumbnail of an image in one of the configured thumbnail sizes, from the thumbnails
 * cache when it is there.
 */
@RequiredMethod("GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class Thumbnail implements Command {
    @Autowired
    Config config;

    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ThumbManager thumbManager;

    @Override
    public ResponseEntity handle() throws Exception {
        // This check runs before any parameter is read, so a disabled setup answers
        // THUMBNAILS_DISABLED even for a bad or missing file name.
        if (!config.getThumbnailsConfig().thumbnailsEnabled()) {
            throw new CKFinderException("Thumbnails are disabled", ErrorCode.THUMBNAILS_DISABLED);
        }

        String fileName = request.getParameter("fileName");

        // The same checks, in the same order, as ImagePreview.
        if (!Image.isSupportedFormat(StringUtils.getFilenameExtension(fileName))) {
            throw new InvalidRequestException("Unsupported image type");
        }

        if (!workingFolder.getBackend().isValidFileName(fileName)) {
            throw new InvalidRequestException("Invalid file name");
        }

        if (!workingFolder.hasFile(fileName)) {
            // The message names the full path, the current folder joined with the file name,
            // rather than the bare name.
            throw new FileNotFoundException("File not found: " +
                    PathUtils.combinePaths(workingFolder.getCurrentFolderPath(), fileName));
        }

        // How the "size" text becomes a size is left to FormatUtils.parseImageSize, and which
        // thumbnail is served for it is left to ThumbManager.
        Thumb thumb = thumbManager.getThumbnail(workingFolder.getResourceType(), workingFolder.getCurrentFolderPath(),
                fileName, FormatUtils.parseImageSize(request.getParameter("size")));

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, thumb.getMimeType());
        // Unlike Proxy, cache headers are always added here, with a lifetime from the cache config
        // rather than from a request parameter.
        HttpUtils.addCacheHeaders(headers, config.getCacheConfig().getThumbnailsCacheLifetime());

        return new ResponseEntity(thumb.getInputStream(), headers, HttpStatus.OK);
    }
}
