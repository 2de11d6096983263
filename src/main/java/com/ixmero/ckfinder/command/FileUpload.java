/*
 * Handles a single multipart file upload into the current working folder, taken from the request
 * part named "upload". The file name is first sanitized and then auto-renamed against existing
 * files, and any change is recorded as a rename reason. The content then goes through an HTML
 * check, a size limit and, for supported image formats, decoding and optional downscaling. Only
 * after these checks pass is it written through the working folder. The JSON reply carries the
 * final name and, if the file was renamed, a translated warning.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.exception.InvalidUploadException;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.filesystem.UploadedFile;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.Image;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.image.ThumbManager;
import com.ixmero.ckfinder.localization.Translator;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.ValidationUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Command used for uploading a file. It is used to upload a single file per request.
 */
@RequiredMethod("POST")
@RequiredPermissions(Permission.FILE_CREATE)
public class FileUpload implements Command {

    @Autowired
    protected WorkingFolder workingFolder;

    @Autowired
    protected MultipartHttpServletRequest request;

    @Autowired
    protected Translator translator;

    @Autowired
    protected Config config;

    @Autowired
    protected ResizedImageManager resizedImageManager;

    @Autowired
    ThumbManager thumbManager;

    @Override
    public ResponseEntity handle() throws Exception {
        // The wrapper is built from the "upload" part, and every later step reads or replaces the
        // name and bytes held in it.
        UploadedFile uploadedFile = new UploadedFile(request.getFile("upload"));

        ResourceType resourceType = workingFolder.getResourceType();

        long resourceTypeMaxFileSize = resourceType.getMaxSize();
        Backend backend = workingFolder.getBackend();

        // Sanitizing runs before auto-renaming, so the collision check in the working folder uses
        // the name that will actually be stored.
        String sanitizedFileName = backend.sanitizeFileName(workingFolder.getResourceType(), uploadedFile.getFileName());
        if (!sanitizedFileName.equals(uploadedFile.getFileName())) {
            uploadedFile.setFileName(sanitizedFileName, ErrorCode.UPLOADED_INVALID_NAME_RENAMED);
        }

        // If the sanitized name already exists in the current folder, the backend returns a
        // different name, and the new name is recorded with the UPLOADED_FILE_RENAMED reason.
        String autorenamedFileName = backend.autorenameFile(resourceType, workingFolder.getCurrentFolderPath(),
                uploadedFile.getFileName());
        if (!autorenamedFileName.equals(uploadedFile.getFileName())) {
            uploadedFile.setFileName(autorenamedFileName, ErrorCode.UPLOADED_FILE_RENAMED);
        }

        // Files whose extension may not hold HTML are scanned, and any HTML content rejects the
        // whole upload before anything is written. The stream is closed by try-with-resources.
        if (!backend.isAllowedHtmlExtension(uploadedFile.getFileNameExtension())) {
            try (InputStream inputStream = uploadedFile.getInputStream()) {
                if (ValidationUtils.streamContainsHtmlData(inputStream)) {
                    throw new InvalidUploadException("HTML detected in disallowed file type", ErrorCode.UPLOADED_WRONG_HTML_FILE);
                }
            }
        }

        // This early check runs only when the size is not meant to be judged after scaling, and a
        // limit of 0 or less disables it. For example, with a 2 MB limit a 3 MB upload is rejected
        // here, before any image work is done.
        if (!config.checkSizeAfterScaling() && resourceTypeMaxFileSize > 0 &&
                uploadedFile.getSize() > resourceTypeMaxFileSize) {
            throw new InvalidUploadException(
                    "Uploaded file exceeds max file size defined for resource type " + resourceType.getName(),
                    ErrorCode.UPLOADED_TOO_BIG);
        }

        if (Image.isSupportedFormat(uploadedFile.getFileNameExtension())) {
            Image image = null;
            try {
                // When secure image uploads are off, a file that fails to decode is still
                // accepted. It then skips downscaling and metadata caching because image stays
                // null.
                image = new Image(uploadedFile.getInputStream());
            } catch (Exception ex) {
                // invalid image
                if (config.secureImageUploadsEnabled()) {
                    throw new InvalidUploadException("Invalid upload: corrupted image", ErrorCode.UPLOADED_CORRUPT);
                }
            }

            if (image != null) {
                Config.Images imagesConfig = config.getImagesConfig();
                int maxWidth = imagesConfig.getMaxWidth();
                int maxHeight = imagesConfig.getMaxHeight();

                // && binds tighter than ||, so either configured dimension alone can trigger a
                // resize. For example, with maxWidth 1600 and maxHeight 0, an image of 2000x1000
                // is resized, while one of 1200x3000 is not.
                if (maxWidth > 0 && image.getWidth() > maxWidth || maxHeight > 0 && image.getHeight() > maxHeight) {
                    image.resize(maxWidth, maxHeight, imagesConfig.getQuality());

                    // The stored bytes are replaced by the resized encoding, so the size check
                    // below and the cached file size see the smaller file.
                    uploadedFile.setBytes(image.getBytes());
                }

                resizedImageManager.cacheImageMetadata(resourceType, workingFolder.getCurrentFolderPath(),
                        uploadedFile.getFileName(), image.getSize(), uploadedFile.getSize());
            }
        }

        // This check always runs. When checkSizeAfterScaling is on, it is the only size check, so
        // a 3 MB image scaled down to 1.5 MB passes a 2 MB limit.
        if (resourceTypeMaxFileSize > 0 && uploadedFile.getSize() > resourceTypeMaxFileSize) {
            throw new InvalidUploadException(
                    "Uploaded file exceeds max file size defined for resource type " + resourceType.getName(),
                    ErrorCode.UPLOADED_TOO_BIG);
        }

        // On backends that overwrite existing files, thumbnails and resized copies derived from an
        // earlier file with the same name are deleted, so they do not show the old content.
        if (backend.overwritesOnUpload()) {
            thumbManager.deleteThumbs(resourceType, workingFolder.getCurrentFolderPath(),
                    uploadedFile.getFileName());
            resizedImageManager.deleteResizedImages(resourceType, workingFolder.getCurrentFolderPath(),
                    uploadedFile.getFileName());
        }

        try (InputStream inputStream = uploadedFile.getInputStream()) {
            workingFolder.writeFile(uploadedFile.getFileName(), inputStream);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("fileName", uploadedFile.getFileName());
        data.put("uploaded", 1);
        // A renamed upload still counts as uploaded (1). The error part only carries the rename
        // reason code and a message built from the final name.
        if (uploadedFile.hasReasonForRename()) {
            Map<String, Object> errorPart = new HashMap<>();
            int warningCode = uploadedFile.getRenameReason();
            Map<String, String> translationParams = new HashMap<>();
            translationParams.put("name", uploadedFile.getFileName());
            errorPart.put("message", translator.translateErrorMessage(warningCode, translationParams));
            errorPart.put("number", warningCode);
            data.put("error", errorPart);
        }

        return ResponseEntity.ok(data);
    }

}
