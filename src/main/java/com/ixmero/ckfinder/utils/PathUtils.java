package com.ixmero.ckfinder.utils;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PathUtils {

    /**
     * Rejects a slash followed by optional spaces and a dot, which also covers "/.." and "/
     * .hidden", plus control characters, "//", backslashes and characters illegal in file names.
     */
    private final static Pattern INVALID_PATH_PATTERN = Pattern.compile("(/\\s*\\.|\\p{Cntrl}|//|\\\\|[:*?<>\"|])");
    private final static Pattern INVALID_FILE_NAME_PATTERN = Pattern.compile("\\p{Cntrl}|[/\\\\:*?\"<>|]");

    private static final char UNSAFE_CHAR_REPLACEMENT = '_';

    /**
     * Combines all supplied path parts with the slash as the directory separator.
     *
     * @param paths the paths to combine
     * @return a combined path representing the given path parts
     */
    public static String combinePaths(String... paths) {

        // An empty argument list yields null, while a list of empty parts yields "".
        if (paths.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        // Only trailing slashes are trimmed from the first part so an absolute leading slash
        // survives, e.g. ("/a/", "b/") gives "/a/b".
        String startingPathPart = paths[0];
        if (startingPathPart != null && !startingPathPart.isEmpty()) {
            sb.append(StringUtils.trimTrailing(startingPathPart, '/'));
        }

        for (int i = 1; i < paths.length; i++) {
            String pathPart = paths[i];
            if (pathPart != null) {
                // Slashes are trimmed before backslashes, so "/\x/" becomes "\x" then "x", but
                // "\/x" keeps its slash.
                pathPart = StringUtils.trim(pathPart, '/');
                pathPart = StringUtils.trim(pathPart, '\\');
                if (!pathPart.isEmpty()) {
                    sb.append('/');
                    sb.append(pathPart);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Adds a trailing slash to the path if not already present.
     *
     * @param path path
     * @return path with added trailing slash
     */
    public static String addTrailingSlash(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return StringUtils.trimTrailing(path, '/') + '/';
    }

    /**
     * Normalizes the path, this method:
     * <ul>
     *     <li>Replaces backslashes with slashes</li>
     *     <li>Removes all leading and trailing slashes</li>
     *     <li>Adds a leading and trailing slash</li>
     * </ul>
     * @param path The path to normalize
     * @return The normalized path
     */
    public static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        path = path.replace('\\', '/');
        if (path.equals("/")) {
            return path;
        }
        return "/" + StringUtils.trim(path, '/') + "/";
    }

    /**
     * Validates the path to see if it's got any invalid characters or sequences.
     *
     * @param path the path to validate
     * @return <code>true</code> if the path is valid
     */
    public static boolean isValidPath(String path) {
        // Null and empty count as valid paths.
        if (path == null || path.isEmpty()) {
            return true;
        }
        return !INVALID_PATH_PATTERN.matcher(path).find();
    }

    /**
     * Checks the file name for invalid characters and sequences.
     *
     * @param fileName the file name to validate
     * @param disallowUnsafeCharacters flag indicating if unsafe characters like ';' should be disallowed by validation
     * @return <code>true</code> if the file name is valid
     */
    public static boolean isValidFileName(String fileName, boolean disallowUnsafeCharacters) {
        // Trailing dots and any "..", e.g. "a..b", are rejected in addition to the character
        // pattern.
        if (fileName == null || fileName.trim().isEmpty() || fileName.endsWith(".") || fileName.contains("..")) {
            return false;
        }

        if (disallowUnsafeCharacters && fileName.contains(";")) {
            return false;
        }

        return !INVALID_FILE_NAME_PATTERN.matcher(fileName).find();
    }

    /**
     * Checks the folder name for invalid characters and sequences.
     *
     * @param folderName the folder name to validate
     * @param disallowUnsafeCharacters flag indicating if unsafe characters like ';' should be disallowed by validation
     * @return <code>true</code> if the folder name is valid
     * @see #isValidFileName(String, boolean)
     */
    public static boolean isValidFolderName(String folderName, boolean disallowUnsafeCharacters) {
        boolean result = isValidFileName(folderName, disallowUnsafeCharacters);
        if (result && disallowUnsafeCharacters) {
            // With unsafe characters disallowed, folder names may not contain any dot at all.
            return !folderName.contains(".");
        }
        return result;
    }

    private static final char[] UNSAFE_CHARS = {':', '*', '?', '|', '/', '\\'};

    private static String replaceUnsafeChars(String s) {
        for (char c : UNSAFE_CHARS) {
            s = s.replace(c, UNSAFE_CHAR_REPLACEMENT);
        }
        return s;
    }

    /**
     * Sanitizes file name by replacing unsafe characters.
     *
     * <b>IMPORTANT</b> If <code>forceAscii</code> is set to <code>true</code>,
     * it can cause some unwelcomed side effects!
     * Even though the file name is sanitized correctly, it is possible that two different
     * file names would produce the same ascii file name (açaí.gif -> acai.gif).
     * In that case one file would overwrite another as both are stored under the same filename.
     *
     * @param fileName the file name to sanitize
     * @param disallowUnsafeCharacters flag indicating if unsafe characters like ';' should be replaced
     * @param forceAscii flag indicating if file name should be converted to ASCII
     * @return a String containing only safe characters
     */
    public static String sanitizeFileName(String fileName, boolean disallowUnsafeCharacters, boolean forceAscii) {
        // This replaces only the listed characters; quotes, angle brackets and control characters
        // are left as they are.
        String cleanFileName = replaceUnsafeChars(fileName);
        if (disallowUnsafeCharacters) {
            cleanFileName = cleanFileName.replace(';', UNSAFE_CHAR_REPLACEMENT);
        }
        if (forceAscii) {
            cleanFileName = StringUtils.convertToAscii(cleanFileName);
        }
        return cleanFileName;
    }

    /**
     * Gets the parent path.<br/>
     * <p><i>Example:</i>
     * <br/>Source: <code>/animals/big/tigers/</code>
     * <br/>Result: <code>/animals/big/</code>
     * @param folderPath The full path
     * @return The parent path
     */
    public static String getParentFolder(String folderPath) {
            // For "/animals/big/tigers/" there are three tokens, and the loop appends one more
            // after the first, giving "/animals/big/"; one or no tokens gives the root.
            StringTokenizer st = new StringTokenizer(StringUtils.trim(normalizePath(folderPath), '/'), "/");
            int tokensCount = st.countTokens();
            if (tokensCount <= 1) {
                return "/";
            }
            StringBuilder sb = new StringBuilder();

            sb.append('/').append(st.nextToken());
            for (int i = 0; i++ < tokensCount - 2 && st.hasMoreTokens(); ) {
                sb.append('/').append(st.nextToken());
            }
            sb.append('/');

            return sb.toString();
    }

    /**
     * Gets the last element of the path
     * @param path The path from was the last element will be fetched
     * @return The last element of the path
     */
    public static String getLastPathElement(String path) {
        // The trailing slash is trimmed first so a folder path yields its last name, e.g. "/a/b/"
        // gives "b"; the root gives "".
        return org.springframework.util.StringUtils.getFilename(StringUtils.trim(PathUtils.normalizePath(path), '/'));
    }
}
