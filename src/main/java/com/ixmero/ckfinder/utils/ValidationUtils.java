package com.ixmero.ckfinder.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Checks applied to uploaded content.
 */
public class ValidationUtils {

    /**
     * Number of bytes from the start of a file that are searched for HTML.
     */
    private static final int HTML_CHECK_LENGTH = 1024;

    private static final Pattern HTML_PATTERN = Pattern.compile(
            "<\\s*(!doctype|html|head|body|script|title|iframe|a\\s+href|img|pre|table)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Checks whether the first bytes of the stream hold HTML.
     *
     * @param inputStream the content to check
     * @return true if HTML tags are found
     * @throws IOException when the stream can't be read
     */
    public static boolean streamContainsHtmlData(InputStream inputStream) throws IOException {
        // Reads at most 1024 bytes, fewer at the end of the stream. The bytes read are consumed,
        // so the caller needs a fresh or reset stream to read the content.
        byte[] bytes = inputStream.readNBytes(HTML_CHECK_LENGTH);
        // ISO-8859-1 maps each byte to one char, so any bytes decode without error and ASCII tags
        // match as they are.
        return HTML_PATTERN.matcher(new String(bytes, StandardCharsets.ISO_8859_1)).find();
    }
}
