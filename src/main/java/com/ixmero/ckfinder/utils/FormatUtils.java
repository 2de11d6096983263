package com.ixmero.ckfinder.utils;

import com.ixmero.ckfinder.exception.CKFinderException;
import com.ixmero.ckfinder.image.ImageSize;

import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FormatUtils {

    /**
     * Calculate the size in kilobytes for a file.
     *
     * @param sizeInBytes the file size in bytes
     * @return the file size in kilobytes
     */
    public static long formatFileSize(long sizeInBytes) {
        // Anything under 1024 bytes, including 0, reports as 1 KB; larger sizes round to nearest,
        // e.g. 1536 bytes gives 2 and 2047 gives 2.
        return sizeInBytes < 1024 ? 1 : Math.round(sizeInBytes / 1024.0F);
    }

    /**
     * Returns a string representing the date of a file time.
     *
     * @param fileTime the file last modified date and time
     * @return a string with format <code>yyyyMMddHHmmss</code>
     */
    public static String formatFileDate(FileTime fileTime) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; it uses the default
        // time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(fileTime.toMillis());
    }

    /**
     * This method creates a new image size out of a string.
     * <p>Format: WxH
     * <p>Example: 30x40
     *
     * @param sizeString the string representing an image size in format WxH
     * @return a new ImageSize object
     * @throws CKFinderException if the width or height is not a valid number
     */
    public static ImageSize parseImageSize(String sizeString) {
        ImageSize imageSize = new ImageSize();

        if (sizeString != null) {

            // Only exactly "WxH" is parsed, e.g. "30x40" gives 30 by 40; "30x40x5" or "30"
            // silently leave the size unset, as does null.
            String[] parts = sizeString.trim().split("x");

            if (parts.length == 2) {
                try {
                    imageSize.setWidth(Integer.parseInt(parts[0]))
                            .setHeight(Integer.parseInt(parts[1]));
                } catch (NumberFormatException e) {
                    // Non-numeric parts, e.g. "ax40" or " 30x40" after an inner space, throw
                    // instead of leaving the size unset.
                    throw new CKFinderException("Invalid image size");
                }
            }
        }

        return imageSize;
    }

}
