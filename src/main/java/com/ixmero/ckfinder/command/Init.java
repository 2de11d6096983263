/*
 * Builds the first answer a client gets: flags, license and CSRF settings from Config, thumbnail
 * and image size strings, and one entry per resource type that the current role may view at its
 * root. Each resource type is checked through Acl before ResourceTypeFactory builds it, so a
 * hidden type is never built and its backend is never asked about subfolders. The finished map is
 * returned as a 200 answer.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Acl;
import com.ixmero.ckfinder.acl.AclResult;
import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.image.ImageSize;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.resourcetype.ResourceTypeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * The first call of a client: returns the settings it needs and the resource types that the
 * current role may view. It takes no working folder, so it has no required permissions.
 */
@RequiredMethod("GET")
public class Init implements Command {

    @Autowired
    Config config;

    @Autowired
    ResourceTypeFactory resourceTypeFactory;

    @Autowired
    Acl acl;

    @Override
    public ResponseEntity handle() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("enabled", true);
        data.put("licenseName", config.getLicenseName());
        data.put("licenseKey", config.getLicenseKey());
        data.put("csrfProtection", config.isCsrfProtectionEnabled());

        Config.Thumbnails thumbnailsConfig = config.getThumbnailsConfig();
        // The "thumbs" key is left out, not sent empty, when thumbnails are off. Each size becomes
        // a "WxH" string, e.g. width 150 and height 100 give "150x100".
        if (thumbnailsConfig.thumbnailsEnabled()) {
            List<String> thumbs = new ArrayList<>();
            for (ImageSize size : thumbnailsConfig.getSizes()) {
                thumbs.add(size.getWidth() + "x" + size.getHeight());
            }
            data.put("thumbs", thumbs);
        }

        Config.Images imagesConfig = config.getImagesConfig();
        // LinkedHashMap keeps the order in which getSizes() yields the named sizes. The outer maps
        // are plain HashMaps, so their keys have no set order.
        Map<String, String> imageSizes = new LinkedHashMap<>();
        for (Map.Entry<String, ImageSize> sizeEntry : imagesConfig.getSizes().entrySet()) {
            imageSizes.put(sizeEntry.getKey(), sizeEntry.getValue().getWidth() + "x" + sizeEntry.getValue().getHeight());
        }
        Map<String, Object> images = new HashMap<>();
        images.put("max", imagesConfig.getMaxWidth() + "x" + imagesConfig.getMaxHeight());
        images.put("sizes", imageSizes);
        data.put("images", images);

        // Resource types keep their configured order; those whose root the role can't view are
        // left out.
        List<Object> resourceTypes = new ArrayList<>();
        for (Config.ResourceType resourceTypeConfig : config.getResourceTypes().values()) {
            // Only the root "/" is checked. A type is therefore listed when its root grants
            // FOLDER_VIEW, even if rules deny some subfolders. The same result's mask is sent as
            // "acl".
            AclResult aclResult = acl.check(resourceTypeConfig.getName(), "/");
            if (!aclResult.allowsFor(Permission.FOLDER_VIEW)) {
                continue;
            }

            ResourceType resourceType = resourceTypeFactory.getResourceType(resourceTypeConfig.getName());
            Map<String, Object> resourceTypeInfo = new HashMap<>();
            resourceTypeInfo.put("name", resourceType.getName());
            resourceTypeInfo.put("allowedExtensions", resourceType.getAllowedExtensionsAsString());
            resourceTypeInfo.put("deniedExtensions", resourceType.getDeniedExtensionsAsString());
            resourceTypeInfo.put("hash", resourceType.getHash());
            resourceTypeInfo.put("hasChildren", resourceType.getBackend().folderContainsSubfolders(resourceType));
            // The mask combines Permission bits, e.g. all ten allowed give 1023 and only
            // FOLDER_VIEW gives 1.
            resourceTypeInfo.put("acl", aclResult.getMask());
            resourceTypeInfo.put("maxSize", resourceType.getMaxSize());
            resourceTypeInfo.put("label", resourceType.getLabel());
            resourceTypeInfo.put("lazyLoaded", resourceTypeConfig.isLazyLoaded());
            String url = resourceType.getUrl();
            // A null URL leaves the key out rather than sending it as null.
            if (url != null) {
                resourceTypeInfo.put("url", url);
            }
            resourceTypes.add(resourceTypeInfo);
        }
        data.put("resourceTypes", resourceTypes);

        return ResponseEntity.ok(data);
    }
}
