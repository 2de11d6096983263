package com.ixmero.ckfinder.utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * String helpers for paths, file names and comma-delimited lists.
 */
public class StringUtils {

    /**
     * Removes every leading and trailing occurrence of the character.
     *
     * @param str the string to trim
     * @param character the character to remove
     * @return the trimmed string
     */
    public static String trim(String str, char character) {
        // The leading trim runs first, so a null string becomes empty before the trailing trim;
        // e.g. "/a/b/" with '/' gives "a/b".
        return trimTrailing(trimLeading(str, character), character);
    }

    /**
     * Removes every leading occurrence of the character. A null string, such as a missing path
     * info, is taken as empty.
     *
     * @param str the string to trim
     * @param leadingCharacter the character to remove
     * @return the trimmed string
     */
    public static String trimLeading(String str, char leadingCharacter) {
        return org.springframework.util.StringUtils.trimLeadingCharacter(str == null ? "" : str, leadingCharacter);
    }

    /**
     * Removes every trailing occurrence of the character.
     *
     * @param str the string to trim
     * @param trailingCharacter the character to remove
     * @return the trimmed string
     */
    public static String trimTrailing(String str, char trailingCharacter) {
        // Unlike trimLeading, this does no null replacement.
        return org.springframework.util.StringUtils.trimTrailingCharacter(str, trailingCharacter);
    }

    /**
     * Splits "jpg, png" into its trimmed, non-empty items in their order. Null stays null.
     *
     * @param str comma-delimited string
     * @return the set of items
     */
    public static Set<String> commaDelimitedStringToSet(String str) {
        if (str == null) {
            return null;
        }
        // Items are trimmed and empty ones dropped, e.g. "jpg, ,png,jpg" gives jpg and png; the
        // LinkedHashSet keeps the first order and drops duplicates.
        return new LinkedHashSet<>(Arrays.asList(org.springframework.util.StringUtils.tokenizeToStringArray(str, ",")));
    }

    /**
     * Joins the items with commas; null gives an empty string.
     *
     * @param set the items to join
     * @return comma-delimited string
     */
    public static String setToCommaDelimitedString(Set<String> set) {
        return org.springframework.util.StringUtils.collectionToCommaDelimitedString(set);
    }

    /**
     * Returns the text after the last dot of the file name, null when it has no dot.
     *
     * @param path file name or path
     * @return the extension
     */
    public static String getFilenameExtension(String path) {
        return org.springframework.util.StringUtils.getFilenameExtension(path);
    }

    /**
     * Returns every extension after the base name, e.g. "a.php.jpg" gives "php" and "jpg".
     *
     * @param path file name or path
     * @return the extensions in their order
     */
    public static List<String> getFilenameExtensions(String path) {
        // The folders are dropped first, so dots in folder names don't count; e.g. "a.b/c.tar.gz"
        // gives tar and gz. The path must not be null. A name with no dot, or with only a trailing
        // dot, gives an empty list.
        List<String> extensions = new ArrayList<>(Arrays.asList(org.springframework.util.StringUtils.getFilename(path).split("\\.")));
        // This drops the base name; for ".htaccess" that is the empty string before the dot, which
        // leaves "htaccess".
        extensions.remove(0);
        return extensions;
    }

    /**
     * Returns the file name without its folders and its last extension, e.g. "a/x.jpg" gives "x".
     *
     * @param path file name or path
     * @return the base name
     */
    public static String getFilenameWithoutExtension(String path) {
        // Only the last extension goes, e.g. "a/x.tar.gz" gives "x.tar".
        return org.springframework.util.StringUtils.stripFilenameExtension(org.springframework.util.StringUtils.getFilename(path));
    }

    /**
     * Strips accents and drops the characters that have no ASCII form, e.g. "açaí" gives "acai".
     *
     * @param str the string to convert
     * @return the ASCII string
     */
    public static String convertToAscii(String str) {
        // NFKD splits an accented letter into its base letter and a combining mark, and the regex
        // drops the mark. Characters with no ASCII decomposition vanish entirely, so the result
        // can be empty.
        return Normalizer.normalize(str, Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]", "");
    }
}
