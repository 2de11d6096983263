package com.ixmero.ckfinder.image;

import com.ixmero.ckfinder.cache.Cache;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * ThumbManager provides specific functionality related to thumbs operations.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ThumbManager {

    @Autowired
    protected Cache cache;

    @Autowired
    protected Config.PrivateDir privateDirConfig;

    @Autowired
    protected Config.Thumbnails thumbnailsConfig;

    /**
     * The cache key mirrors the file path and appends the size to the file name. For example,
     * "a/x.jpg" at 100x100 gives ".../<type>/a/x.jpg/x__100x100.jpg".
     */
    private String buildCacheKey(ResourceType resourceType, String imagePath, int width, int height) {
        String fileBaseName = StringUtils.getFilenameWithoutExtension(imagePath);
        String fileExtension = StringUtils.getFilenameExtension(imagePath);
        String thumbFileName = fileBaseName + "__" + width + "x" + height + '.' + fileExtension;
        return PathUtils.combinePaths(privateDirConfig.getThumbs(), resourceType.getName(), imagePath, thumbFileName);
    }

    private String buildCacheKeyPrefix(ResourceType resourceType, String imagePath) {
        return PathUtils.combinePaths(privateDirConfig.getThumbs(), resourceType.getName(), imagePath);
    }

    /**
     * Picks the first configured size that covers the request in both dimensions, so the list
     * order decides the result. If none covers it, the last entry is used. An empty list throws
     * IndexOutOfBoundsException.
     */
    private ImageSize getAdjustedSize(ImageSize requestedSize) {
        List<ImageSize> allowedSizes = thumbnailsConfig.getSizes();
        for (ImageSize imageSize : allowedSizes) {
            if (imageSize.getWidth() >= requestedSize.getWidth() && imageSize.getHeight() >= requestedSize.getHeight()) {
                return imageSize;
            }
        }

        // no size from allowed ones found - returning the last of allowed sizes
        return allowedSizes.get(allowedSizes.size() - 1);
    }

    /**
     * Gets the thumbnail, from the cache if present, otherwise by resizing the original image.
     *
     * @param resourceType  the resource type
     * @param folderPath    the folder path
     * @param fileName      the file name
     * @param requestedSize the requested size
     * @return the thumbnail
     * @throws IOException on I/O error
     */

    public Thumb getThumbnail(ResourceType resourceType, String folderPath, String fileName, ImageSize requestedSize) throws IOException {
        ImageSize adjustedSize = getAdjustedSize(requestedSize);

        String filePath = PathUtils.combinePaths(folderPath, fileName);
        String cacheKey = buildCacheKey(resourceType, filePath, adjustedSize.getWidth(), adjustedSize.getHeight());

        if (cache.has(cacheKey)) {
            return Thumb.fromInputStream(cache.get(cacheKey));
        } else {
            Image image;
            // The original file is closed once decoded, also when decoding fails.
            try (InputStream in = resourceType.getBackend().readFile(resourceType, folderPath, fileName)) {
                image = Image.create(in);
            }
            image.resize(adjustedSize);
            Thumb thumb = Thumb.fromImage(image);
            // The image is encoded a second time for the cache because the Thumb's stream goes to
            // the caller.
            cache.set(cacheKey, image.getInputStream(thumb.getMimeType()));
            return thumb;
        }
    }

    /**
     * Deletes all thumbs related to the file.
     *
     * @param resourceType  the resource type
     * @param folderPath    the folder path
     * @param fileName      the file name
     */
    public void deleteThumbs(ResourceType resourceType, String folderPath, String fileName) {
        String filePath = PathUtils.combinePaths(folderPath, fileName);
        // A prefix of the file path removes the thumbnails of every size. It also matches other
        // files whose path begins with the same prefix.
        String cacheKey = buildCacheKeyPrefix(resourceType, filePath);

        try {
            cache.removeByPrefix(cacheKey);
        } catch (Exception ignored) {
            // there are no thumbs
        }
    }
}
