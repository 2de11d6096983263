/*
 * Pairs one resource type's configuration with its storage backend. Most getters pass straight
 * through to the config. The class adds URL building, upload checks on file extension and size,
 * and a short hash that identifies the combination of type and backend.
 */
package com.ixmero.ckfinder.resourcetype;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

public class ResourceType {
    private Config.ResourceType config;
    private Backend backend;

    public ResourceType(Config.ResourceType config, Backend backend) {
        this.config = config;
        this.backend = backend;
    }

    public Backend getBackend() {
        return backend;
    }

    public String getName() {
        return config.getName();
    }

    public Set<String> getAllowedExtensions() {
        return config.getAllowedExtensions();
    }

    public String getAllowedExtensionsAsString() {
        return StringUtils.setToCommaDelimitedString(config.getAllowedExtensions());
    }

    public String getDirectory() {
        return config.getDirectory();
    }

    public Set<String> getDeniedExtensions() {
        return config.getDeniedExtensions();
    }

    public String getDeniedExtensionsAsString() {
        return StringUtils.setToCommaDelimitedString(config.getDeniedExtensions());
    }

    public long getMaxSize() {
        return config.getMaxSize();
    }

    public String getLabel() {
        return config.getLabel();
    }

    /**
     * Returns null when the backend has no base URL. Otherwise the base URL and the configured
     * directory go through PathUtils.combinePaths and then addTrailingSlash.
     */
    public String getUrl() {
        String backendBaseUrl = backend.getBaseUrl();

        if (backendBaseUrl == null) {
            return null;
        }

        return PathUtils.addTrailingSlash(PathUtils.combinePaths(backendBaseUrl, getDirectory()));
    }

    /**
     * The extension is trimmed and lower-cased, so " JPG " becomes "jpg", and a null or blank one
     * is checked under the "no_ext" key. A null allowed set accepts any extension and a null
     * denied set rejects none. When an extension is in both sets, the denied set wins.
     */
    public boolean isAllowedExtension (String ext) {
        String extensionToCheck = null;

        if (ext != null) {
            ext = ext.trim().toLowerCase();
            if (!ext.isEmpty()) {
                if (ext.equalsIgnoreCase("no_ext")) {
                    // The placeholder itself is never accepted as a real extension
                    return false;
                }

                extensionToCheck = ext;
            } else {
                extensionToCheck = "no_ext";
            }
        } else {
            extensionToCheck = "no_ext";
        }

        Set<String> allowedExtensions = config.getAllowedExtensions();
        if (allowedExtensions != null && !allowedExtensions.contains(extensionToCheck)) {
            return false;
        }

        Set<String> deniedExtensions = config.getDeniedExtensions();
        if (deniedExtensions != null && deniedExtensions.contains(extensionToCheck)) {
            return false;
        }

        return true;
    }

    /**
     *
     * @param fileSize in bytes
     * @return true if file is allowed to be uploaded. False if size limit is set and the file exceeds it.
     */
    public boolean isAllowedFileSize(long fileSize) {
        long maxSize = getMaxSize();

        // With maxSize 1024, a 1024-byte file passes and a 1025-byte file fails.
        if (maxSize > 0) {
            return fileSize <= maxSize;
        }

        // A non-positive limit means that size is unlimited.
        return true;

    }

    public String getHash() {
        // String concatenation turns any null part into the text "null", so a missing base URL
        // still hashes the same way every time.
        String s = config.getName() + config.getDirectory() + backend.getName() + backend.getBaseUrl() + backend.getRoot();
        // The first 16 hex digits cover the first 8 bytes of the digest.
        return sha256(s).substring(0, 16);
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes of base. Checked failures are rethrown
     * as RuntimeException.
     */
    private static String sha256 (String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"). A
                // single-digit result, like "a" for 10, gets a leading zero so that each byte
                // takes two characters.
                String hex = Integer.toHexString(0xff & hash[i]);

                if (hex.length() == 1) {
                    hexString.append('0');
                }

                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
