/*
 * Pairs an image byte stream with its MIME type and an optional file name, and parses size
 * suffixes from names. fromImage re-encodes an Image in its output format. fromInputStream wraps
 * raw bytes and guesses their type from the header. getSizeFromFileName reads the width-x-height
 * part after the last double underscore.
 */
package com.ixmero.ckfinder.image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class ResizedImage {

    public static final String DIRECTORY = "__thumbs";

    private InputStream inputStream;

    private String mimeType;

    private String fileName;

    public ResizedImage(InputStream inputStream, String mimeType) {
        this.inputStream = inputStream;
        this.mimeType = mimeType;
    }

    public static ResizedImage fromImage(Image image) throws IOException {
        // The MIME type is the one guessed from the source, so it can be null while the stream
        // holds JPEG bytes written by the jpg fallback.
        return new ResizedImage(image.getInputStream(), image.getMimeType());
    }

    /**
     * Creates image from {@link InputStream}
     */
    public static ResizedImage fromInputStream(InputStream inputStream) throws IOException {
        // The buffered wrapper is stored rather than the original stream, because the type guess
        // marks and resets it, so reading still starts at the first byte.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        String mimeType = URLConnection.guessContentTypeFromStream(bufferedInputStream);
        return new ResizedImage(bufferedInputStream, mimeType);
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getFileName() {
        return this.fileName;
    }

    public ResizedImage setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * Extracts image size meta data from given filename.
     * @param fileName name of the file
     * @return ImageSize
     */
    public static ImageSize getSizeFromFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }

        // For "photo__200x150.jpg" the size part runs from after "__" to the last dot, giving
        // "200x150".
        int sizePartBeginning = fileName.lastIndexOf("__");
        if (sizePartBeginning < 0) {
            return null;
        }

        sizePartBeginning += 2; // Skip "__"

        // Without a dot after the "__", the size part runs to the end of the name.
        int sizePartEnd = fileName.lastIndexOf('.');
        if (sizePartEnd < sizePartBeginning) {
            sizePartEnd = fileName.length();
        }

        String sizePart = fileName.substring(sizePartBeginning, sizePartEnd);

        // Exactly two parts are required, so "200" or "2x3x4" give null.
        String[] sizeParts = sizePart.split("x");
        if (sizeParts.length != 2) {
            return null;
        }

        // Non-numeric parts, e.g. "1xlarge", give null too.
        try {
            int w = Integer.parseInt(sizeParts[0]);
            int h = Integer.parseInt(sizeParts[1]);

            // Negative numbers such as "-5x10" are stored as absolute values by ImageSize, giving
            // 5x10.
            return new ImageSize().setWidth(w).setHeight(h);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
