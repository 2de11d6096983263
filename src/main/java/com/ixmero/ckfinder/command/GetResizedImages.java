/*
 * Describes the resized variants of an image in the working folder. The file name is validated by
 * the backend and its extension is checked against the resource type. The reply is then built from
 * the resized image manager's cache, with the original dimensions included when cached metadata
 * holds them.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.exception.InvalidFilenameExtensionException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

@RequiredMethod("GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class GetResizedImages implements Command {
    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ResizedImageManager resizedImageManager;

    @Override
    public ResponseEntity handle() throws Exception {
        String fileName = request.getParameter("fileName");
        String sizes = request.getParameter("sizes");

        Backend backend = workingFolder.getBackend();
        // Name validation runs before the name is used to build any path or cache lookup.
        if (!backend.isValidFileName(fileName)) {
            throw new InvalidRequestException("Invalid file name");
        }

        String fileNameExtension = StringUtils.getFilenameExtension(fileName);
        ResourceType resourceType = workingFolder.getResourceType();
        // The extension must be allowed by the current resource type, which can reject names that
        // are valid as file names but of a type the resource type does not accept.
        if (!resourceType.isAllowedExtension(fileNameExtension)) {
            throw new InvalidFilenameExtensionException("Invalid filename extension");
        }

        Map<String, Object> imageInfo = resizedImageManager.getCachedImageMetadata(workingFolder.getResourceType(), workingFolder.getCurrentFolderPath(), fileName);
        Map<String, Object> data = new HashMap<>();


        // originalSize is only added when cached metadata exists and holds both dimensions. For
        // example, width 800 and height 600 give "800x600". An uncached image returns only the
        // resized list.
        if (imageInfo != null && imageInfo.containsKey("width") && imageInfo.containsKey("height")) {
            data.put("originalSize", imageInfo.get("width") + "x" + imageInfo.get("height"));
        }

        // The resized list is always included, even when no original size is known.
        data.put("resized", resizedImageManager.getResizedImagesList(
                resourceType, workingFolder.getCurrentFolderPath(), fileName
        ));

        return ResponseEntity.ok(data);
    }

}
