package com.ixmero.ckfinder.image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Thumb is a value class representing all files that can be used as thumbs.
 */
public class Thumb {

    /**
     * Thumbnails from these formats keep their format, which preserves transparency and GIF
     * content. All other formats are encoded as JPEG.
     */
    private final static List<String> keepOriginalImageFormat = Arrays.asList("image/png", "image/gif");

    private InputStream inputStream;
    private String mimeType;

    /**
     * A constructor.
     *
     * @param inputStream the input stream
     * @param mimeType the mime-type
     */
    public Thumb(InputStream inputStream, String mimeType) {
        this.inputStream = inputStream;
        this.mimeType = mimeType;
    }

    /**
     * Creates Thumb from an {@link com.ixmero.ckfinder.image.Image}.
     * PNG and GIF images keep their original format, all other images are converted to jpeg format.
     *
     * @param image the resized image
     * @return the Thumb in the chosen format
     */

    public static Thumb fromImage(Image image) throws IOException {
        // For example, a "image/bmp" source gives a JPEG thumbnail, while a "image/png" source
        // stays PNG.
        String mimeTypeToUse = keepOriginalImageFormat.contains(image.getMimeType()) ? image.getMimeType() : "image/jpeg";
        return new Thumb(image.getInputStream(mimeTypeToUse), mimeTypeToUse);
    }

    /**
     * Creates Thumb from an {@link java.io.InputStream} with the use of
     * {@link java.net.URLConnection#guessContentTypeFromStream(java.io.InputStream)} method.
     * If it cannot detect the mime-type <code>null</code> is set.
     *
     * @param inputStream the image input stream
     * @return the Thumb created from the <code>inputStream</code>
     */

    public static Thumb fromInputStream(InputStream inputStream) throws IOException {
        // Buffering is needed because guessContentTypeFromStream requires mark/reset support to
        // peek at the header bytes. The buffered stream is kept so those peeked bytes are not
        // lost. If detection fails, mimeType is null.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        String mimeType = URLConnection.guessContentTypeFromStream(bufferedInputStream);
        return new Thumb(bufferedInputStream, mimeType);
    }

    /**
     * Gets the input stream of this Thumb
     *
     * @return the input stream of this Thumb
     */

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Gets the mime-type of this Thumb.
     *
     * @return the mime-type of the Thumb.
     */

    public String getMimeType() {
        return mimeType;
    }
}
