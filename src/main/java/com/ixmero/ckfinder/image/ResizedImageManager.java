package com.ixmero.ckfinder.image;

import com.ixmero.ckfinder.acl.Acl;
import com.ixmero.ckfinder.acl.AclResult;
import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.cache.Cache;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.UnauthorizedException;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.filesystem.node.File;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * A service that handles images resized on the fly.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ResizedImageManager {

    @Autowired
    protected Cache cache;

    @Autowired
    protected Config config;

    @Autowired
    protected Acl acl;

    /**
     * Metadata for a file is stored under the private data directory, keyed by resource type,
     * folder path and file name, with ".cache" appended. For example, "a/b" and "x.jpg" give a key
     * ending in "<type>/a/b/x.jpg.cache".
     */
    private String buildCacheKey(ResourceType resourceType, String folderPath, String fileName) {
        Config.PrivateDir privateDirConfig = config.getPrivateDirConfig();
        return PathUtils.combinePaths(privateDirConfig.getData(), resourceType.getName(), folderPath, fileName + ".cache");
    }
    
    /**
     * Builds the key prefix shared by every file in a folder and its subfolders. Removing or
     * renaming by this prefix therefore also affects nested folders.
     */
    private String buildCacheKey(ResourceType resourceType, String folderPath) {
        Config.PrivateDir privateDirConfig = config.getPrivateDirConfig();
        return PathUtils.combinePaths(privateDirConfig.getData(), resourceType.getName(), folderPath);
    }

    /**
     * Stores image related metadata in the cache.
     *
     * @param resourceType the resource type
     * @param folderPath   the folder path
     * @param fileName     the file name
     * @param imageSize    image size
     * @param fileSize     file size
     */
    public void cacheImageMetadata(ResourceType resourceType, String folderPath, String fileName, ImageSize imageSize, long fileSize) {
        // The width, height and size are stored as a JSON object, and getCachedImageMetadata reads
        // it back as a Map.
        Map<String, Object> cacheValue = new HashMap<String, Object>();
        cacheValue.put("width", imageSize.getWidth());
        cacheValue.put("height", imageSize.getHeight());
        cacheValue.put("size", fileSize);

        String cacheKey = buildCacheKey(resourceType, folderPath, fileName);
        try {
            // If serialization fails, nothing is cached and no error reaches the caller. Later
            // reads of this key then return null.
            cache.set(cacheKey, new ObjectMapper().writeValueAsString(cacheValue));
        } catch (JsonProcessingException ignored) {
        }
    }

    /**
     * Copies image related metadata from one file to another file. Both files can be in different
     * resource types and folders.
     *
     * @param sourceResourceType the source resource type
     * @param sourceFolderPath   the source folder path
     * @param sourceFileName     the source file name
     * @param targetResourceType the target resource type
     * @param targetFolderPath   the target folder path
     * @param targetFileName     the target file name
     */
    public void copyCachedImageMetadata(ResourceType sourceResourceType, String sourceFolderPath, String sourceFileName, ResourceType targetResourceType, String targetFolderPath, String targetFileName) {
        String sourceCacheKey = buildCacheKey(sourceResourceType, sourceFolderPath, sourceFileName);
        String targetCacheKey = buildCacheKey(targetResourceType, targetFolderPath, targetFileName);
        try {
            // If the source has no cached entry, whatever the cache does with the missing value is
            // swallowed. The target may then stay without metadata.
            cache.set(targetCacheKey, cache.get(sourceCacheKey));
        } catch (Exception ignored) {
        }
    }

    /**
     * Delete the image related metadata associated with the specified file.
     *
     * @param resourceType the resource type
     * @param folderPath   the folder path
     * @param fileName     the file name
     */
    public void deleteCachedImageMetadata(ResourceType resourceType, String folderPath, String fileName) {
        String cacheKey = buildCacheKey(resourceType, folderPath, fileName);
        try {
            cache.remove(cacheKey);
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Delete cached image metadata for the specified folder.
     *
     * @param resourceType the resource type
     * @param folderPath   the folder path
     */
    public void deleteCachedImageMetadata(ResourceType resourceType, String folderPath) {
        String cacheKey = buildCacheKey(resourceType, folderPath);
        try {
            // This clears metadata for every file under the folder, because it matches by prefix
            // rather than by exact key.
            cache.removeByPrefix(cacheKey);
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes cache prefix for keys associated with image related metadata.
     * 
     * @param resourceType the resource-type
     * @param folderPath the current folder path
     * @param newFolderPath the new folder path
     */
    public void changeCachedImageMetadataPrefix(ResourceType resourceType, String folderPath, String newFolderPath) {
        String oldPrefix = buildCacheKey(resourceType, folderPath);
        String newPrefix = buildCacheKey(resourceType, newFolderPath);
        try {
            // Moves all metadata keys for a renamed or moved folder so they stay reachable under
            // the new path. Any failure leaves the old keys in place.
            cache.changePrefix(oldPrefix, newPrefix);
        } catch (Exception ignored) {
        }
    }    

    /**
     * Returns image related metadata associated with the specified file.
     *
     * @param resourceType the resource type
     * @param folderPath   the folder path
     * @param fileName     the file name
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCachedImageMetadata(ResourceType resourceType, String folderPath, String fileName) {
        String cacheKey = buildCacheKey(resourceType, folderPath, fileName);
        try {
            InputStream inputStream = cache.get(cacheKey);
            // Any failure, including a missing entry or malformed JSON, results in null, so
            // callers treat null as "not cached".
            return new ObjectMapper().readValue(inputStream, new TypeReference<Map<String, Object>>() {});
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the list of sized images belonging to the specified file.
     *
     * @param resourceType the resource type
     * @param folderPath   the folder path
     * @param fileName     the file name
     * @return the list of resized images with size names as keys
     */
    public Map<String, Object> getResizedImagesList(ResourceType resourceType, String folderPath, String fileName) {
        Map<String, Object> data = new HashMap<String, Object>();
        Backend backend = resourceType.getBackend();
        // Resized versions of "x.jpg" live in the folder "<folder>/__thumbs/x.jpg". The same
        // layout is used by every method in this class.
        String resizedImagesSourceFolderPath = PathUtils.combinePaths(folderPath, "__thumbs", fileName);
        if (backend.hasFolder(resourceType, resizedImagesSourceFolderPath, true)) {

            List<String> customSized = new ArrayList<String>();

            try {
                List<File> resizedImageFiles = backend.listFiles(resourceType, resizedImagesSourceFolderPath, true);
                for (File resizedImageFile : resizedImageFiles) {
                    // Files whose names do not encode a size are skipped. Listing errors are
                    // swallowed, so a partial map can be returned.
                    ImageSize imageSize = ResizedImage.getSizeFromFileName(resizedImageFile.getName());
                    if (imageSize == null) {
                        continue;
                    }
                    // Sizes that match a configured size are reported under the configured size
                    // name. A later file with the same size name overwrites an earlier one.
                    String sizeName = getImageSizeNameFromConfig(imageSize);
                    if (sizeName != null) {
                        data.put(sizeName, resizedImageFile.getName());
                    } else {
                        customSized.add(resizedImageFile.getName());
                    }
                }
            } catch (Exception ignored) {
            }

            if (!customSized.isEmpty()) {
                // Sizes with no configured name are collected in a list under "__custom". This key
                // is absent when the list is empty.
                data.put("__custom", customSized);
            }
        }

        return data;
    }

    /**
     * Returns image size name provided in the configuration for the given size (or <code>null</code> if not
     * present in the configuration).
     *
     * @param imageSize the image size
     * @return the image size name or <code>null</code>.
     */
    protected String getImageSizeNameFromConfig(ImageSize imageSize) {
        Config.Images imagesConfig = config.getImagesConfig();
        Map<String, ImageSize> configSizes = imagesConfig.getSizes();
        for (Map.Entry<String, ImageSize> sizeEntry : configSizes.entrySet()) {
            ImageSize sizeFromConfig = sizeEntry.getValue();
            // A match on width alone or on height alone is enough here. This is looser than
            // isImageSizeAllowedInConfig, which requires both to match. The first matching entry
            // in map iteration order wins.
            if (sizeFromConfig.getWidth() == imageSize.getWidth() || sizeFromConfig.getHeight() == imageSize.getHeight()) {
                return sizeEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Resizes the image into the given size and stores the resized version next to the original.
     * If the size is not allowed in configuration and custom resizing is not permitted, throws an
     * {@link UnauthorizedException}.
     *
     * @param resourceType the resource type of the original image
     * @param folderPath   the folder path of the original image
     * @param fileName     the filename of the original image
     * @param requestedSize the requested image size parameters
     * @return the resized image
     * @throws IOException on I/O error
     */
    public ResizedImage getResizedImage(ResourceType resourceType, String folderPath, String fileName, ImageSize requestedSize) throws IOException {

        // Sizes that exactly match the configuration are always allowed. Any other size needs the
        // IMAGE_RESIZE_CUSTOM permission on the folder.
        if (!isImageSizeAllowedInConfig(requestedSize)) {
            AclResult aclResult = acl.check(resourceType, folderPath);
            if (!aclResult.allowsFor(Permission.IMAGE_RESIZE_CUSTOM)) {
                throw new UnauthorizedException(String.format("Provided image size (%dx%d) is not allowed in images.sizes configuration", requestedSize.getWidth(), requestedSize.getHeight()));
            }
        }

        Backend backend = resourceType.getBackend();
        InputStream originalFileStream = backend.readFile(resourceType, folderPath, fileName);

        Image image = Image.create(originalFileStream);

        // Cache the original image metadata if it is not cached yet.
        if (getCachedImageMetadata(resourceType, folderPath, fileName) == null) {
            // Metadata is taken from the original image before resize() changes its dimensions.
            // Doing this after the resize would cache the resized size.
            cacheImageMetadata(resourceType, folderPath, fileName, image.getSize(), backend.getFileSize(resourceType, folderPath, fileName));
        }

        image.resize(requestedSize);

        String fileBaseName = StringUtils.getFilenameWithoutExtension(fileName);
        String fileExtension = StringUtils.getFilenameExtension(fileName);
        // The file name uses the actual dimensions after resizing, which may differ from the
        // requested ones. For example, "photo.jpg" resized to 200x150 becomes
        // "photo__200x150.jpg".
        String resizedImageFileName = String.format("%s__%dx%d.%s", fileBaseName, image.getWidth(), image.getHeight(), fileExtension);

        String targetFolderPath = PathUtils.combinePaths(folderPath, "__thumbs", fileName);
        String fsRelativePath = PathUtils.combinePaths(resourceType.getDirectory(), targetFolderPath, resizedImageFileName);
        backend.writeFile(fsRelativePath, image.getInputStream());

        return ResizedImage.fromImage(image).setFileName(resizedImageFileName);
    }

    /**
     * Checks whether the resized image version with the specified fileName exists.
     * If it does not exist, the method returns null.
     *
     * @param resourceType the resource type of the original image
     * @param folderPath   the folder path of the original image
     * @param fileName     the filename of the original image
     * @param resizedImageFileName the requested resized image filename
     * @return the resized image if it already exists or <code>null</code> if not.
     * @throws IOException on I/O error
     */
    public ResizedImage getExistingResizedImage(ResourceType resourceType, String folderPath, String fileName, String resizedImageFileName) throws IOException {
        Backend backend = resourceType.getBackend();
        // Unlike most calls in this class, this path includes the resource type directory because
        // it uses the path-only hasFile/readFile overloads.
        String resizedImageFilePath = PathUtils.combinePaths(resourceType.getDirectory(), folderPath, "__thumbs", fileName, resizedImageFileName);
        if (backend.hasFile(resizedImageFilePath)) {
            return ResizedImage.fromInputStream(backend.readFile(resizedImageFilePath));
        }
        return null;
    }

    /**
     * Resizes the image using <code>width</code> and <code>height</code> from the given
     * image size. If the size is not allowed in configuration, throws an {@link UnauthorizedException}.
     *
     * <p>
     * This method is a shortcut for {@link #getResizedImage(ResourceType, String, String, ImageSize)}
     * (using the resource type and folder path from the <code>workingFolder</code>).
     * </p>
     *
     * @param workingFolder the current working folder (current resource type and folder path)
     * @param fileName the original image file name
     * @param requestedSize the requested image size parameters
     * @return the resized image
     *
     * @throws IOException on I/O error
     * @throws com.ixmero.ckfinder.exception.UnauthorizedException if provided size is not allowed in the configuration
     *
     * @see #getResizedImage(com.ixmero.ckfinder.resourcetype.ResourceType, String, String, com.ixmero.ckfinder.image.ImageSize)
     */
    public ResizedImage getResizedImage(WorkingFolder workingFolder, String fileName, ImageSize requestedSize) throws IOException {
        return getResizedImage(workingFolder.getResourceType(), workingFolder.getCurrentFolderPath(), fileName, requestedSize);
    }

    /**
     * Deletes all resized images associated with the provided <code>fileName</code>.
     *
     * @param resourceType the resource type
     * @param folderPath the folder path to search for resized versions
     * @param fileName the original file name of the file that could have resized versions
     */
    public void deleteResizedImages(ResourceType resourceType, String folderPath, String fileName) {
        Backend backend = resourceType.getBackend();
        // Delete cached image metadata
        deleteCachedImageMetadata(resourceType, folderPath, fileName);

        try {
            backend.deleteFolder(resourceType, PathUtils.combinePaths(folderPath, "__thumbs", fileName), true);
        } catch (FileNotFoundException ignored) {
            // There are no thumbnails
        }
    }

    /**
     * Copies all resized images from the source file to the target
     *
     * @param sourceResourceType the source resource type
     * @param sourceFolderPath   the source folder path
     * @param sourceFileName     the source file name
     * @param targetResourceType the target resource type
     * @param targetFolderPath   the target folder path
     * @param targetFileName     the target file name
     */
    public void copyResizedImages(ResourceType sourceResourceType, String sourceFolderPath, String sourceFileName, ResourceType targetResourceType, String targetFolderPath, String targetFileName) {

        Backend sourceBackend = sourceResourceType.getBackend();

        String resizedImagesSourceFolderPath = PathUtils.combinePaths(sourceFolderPath, "__thumbs", sourceFileName);
        // Copy image related metadata
        copyCachedImageMetadata(sourceResourceType, sourceFolderPath, sourceFileName, targetResourceType, targetFolderPath, targetFileName);

        if (sourceBackend.hasFolder(sourceResourceType, resizedImagesSourceFolderPath, true)) {
            String resizedImagesTargetFolderPath = PathUtils.combinePaths(targetFolderPath, "__thumbs", targetFileName);
            Backend targetBackend = targetResourceType.getBackend();
            // The target folder is created before copying. If the copy loop fails partway, the
            // folder may remain with only some images in it.
            targetBackend.createFolder(targetResourceType, resizedImagesTargetFolderPath);

            String targetFileBaseName = StringUtils.getFilenameWithoutExtension(targetFileName);

            try {
                List<File> resizedImageFiles = sourceBackend.listFiles(sourceResourceType, resizedImagesSourceFolderPath, true);
                for (File file : resizedImageFiles) {
                    ImageSize imageSize = ResizedImage.getSizeFromFileName(file.getName());
                    if (imageSize == null) {
                        continue;
                    }

                    String sourceResizedImageExtension = StringUtils.getFilenameExtension(file.getName());

                    InputStream sourceResizedImageStream = sourceBackend.readFile(PathUtils.combinePaths(sourceResourceType.getDirectory(), resizedImagesSourceFolderPath, file.getName()));
                    targetBackend.writeFile(
                            PathUtils.combinePaths(
                                    targetResourceType.getDirectory(),
                                    resizedImagesTargetFolderPath,
                                    String.format("%s__%dx%d.%s", targetFileBaseName, imageSize.getWidth(), imageSize.getHeight(), sourceResizedImageExtension)),
                            sourceResizedImageStream
                    );
                }
            } catch (Exception ignored) {
                // Ignore a possible exception
            }
        }
    }

    /**
     * Renames resized images of the old file name to match the new file name.
     *
     * @param resourceType the resource type
     * @param folderPath   the folder path
     * @param fileName     the old file name
     * @param newFileName  the new file name
     */
    public void renameResizedImages(ResourceType resourceType, String folderPath, String fileName, String newFileName) {
        Backend backend = resourceType.getBackend();

        // Copy image related metadata
        copyCachedImageMetadata(resourceType, folderPath, fileName, resourceType, folderPath, newFileName);
        deleteCachedImageMetadata(resourceType, folderPath, fileName);

        String resizedImagesOldFolderPath = PathUtils.combinePaths(folderPath, "__thumbs", fileName);

        if (backend.hasFolder(resourceType, resizedImagesOldFolderPath, true)) {

            String resizedImagesNewFolderPath = PathUtils.combinePaths(folderPath, "__thumbs", newFileName);

            // The folder is renamed first, so the file listing below reads from the new folder
            // path.
            backend.renameFolder(resourceType, PathUtils.combinePaths(folderPath, "__thumbs"), fileName, newFileName, true, false);
            String newFileBaseName = StringUtils.getFilenameWithoutExtension(newFileName);

            try {
                List<File> resizedImageFiles = backend.listFiles(resourceType, resizedImagesNewFolderPath, true);
                for (File resizedImageFile : resizedImageFiles) {
                    ImageSize imageSize = ResizedImage.getSizeFromFileName(resizedImageFile.getName());
                    if (imageSize == null) {
                        continue;
                    }

                    // The extension comes from the new file name, not from the resized file, so a
                    // changed extension is applied to every resized image.
                    String resizedImageExtension = StringUtils.getFilenameExtension(newFileName);
                    String newResizedImageFileName = String.format("%s__%dx%d.%s", newFileBaseName, imageSize.getWidth(), imageSize.getHeight(), resizedImageExtension);

                    backend.renameFile(resourceType, resizedImagesNewFolderPath, resizedImageFile.getName(), newResizedImageFileName, true);
                }
            } catch (Exception ignored) {
                // Ignore a possible exception
            }
        }
    }

    /**
     * Checks whether the <code>imageSize</code> is allowed in the configuration.
     *
     * @param imageSize the image size to check
     * @return <code>true</code> if allow, <code>false</code> otherwise
     */
    protected boolean isImageSizeAllowedInConfig(ImageSize imageSize) {
        Config.Images imagesConfig = config.getImagesConfig();
        // A null size map means no size is allowed by configuration. Only an exact match on both
        // width and height counts.
        if (imagesConfig.getSizes() != null) {
            for (ImageSize configAllowedSize : imagesConfig.getSizes().values()) {
                if (configAllowedSize.getWidth() == imageSize.getWidth() && configAllowedSize.getHeight() == imageSize.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }
}
