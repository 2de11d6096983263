/*
 * Holds every setting loaded for the file manager as one tree of plain objects: top-level flags,
 * license data, request headers and access rules, plus nested Backend, ResourceType, Images,
 * Thumbnails, PrivateDir and Cache sections. A loader fills it through the setters. The setters
 * for backend and resource-type lists turn each list into a map keyed by each entry's name, so
 * later lookups go by name rather than by position. The outer class and every nested class
 * implement Serializable, so a whole tree can be written out and read back as an independent copy.
 */
package com.ixmero.ckfinder.config;

import com.ixmero.ckfinder.acl.AclRule;
import com.ixmero.ckfinder.image.ImageSize;
import com.ixmero.ckfinder.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Config implements Serializable {
    private String licenseName;
    private String licenseKey;
    private String roleSessionAttribute;
    private PrivateDir privateDir;
    /**
     * These four flags start as true, so a configuration that never sets them leaves each feature
     * switched on.
     */
    private boolean serveStaticResources = true;
    private boolean checkSizeAfterScaling = true;
    private boolean secureImageUploads = true;
    private boolean csrfProtection = true;
    private Thumbnails thumbnails;
    private Images images;
    private Cache cache;

    /**
     * The collections start empty rather than null, so getters return usable maps and lists until
     * a setter replaces or fills them.
     */
    private Map<String, String> extraHeaders = new HashMap<>();
    private Map<String, Backend> backends = new HashMap<>();
    /**
     * A LinkedHashMap keeps resource types in the order they were added, while backends use a
     * plain HashMap and have no defined order.
     */
    private Map<String, ResourceType> resourceTypes = new LinkedHashMap<>();
    private ArrayList<AclRule> accessControl = new ArrayList<>();

    public String getLicenseName() {
        // A missing license name comes back as an empty string, so callers never get null here.
        return licenseName == null ? "" : licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getLicenseKey() {
        // A missing key is returned as an empty string, just like the license name.
        return licenseKey == null ? "" : licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getRoleSessionAttribute() {
        // No default is set, so this returns null until a loader supplies it.
        return roleSessionAttribute;
    }

    public void setRoleSessionAttribute(String roleSessionAttribute) {
        this.roleSessionAttribute = roleSessionAttribute;
    }

    public PrivateDir getPrivateDirConfig() {
        // Returns null until setPrivateDir has been called.
        return privateDir;
    }

    public void setPrivateDir(PrivateDir privateDir) {
        this.privateDir = privateDir;
    }

    public boolean checkSizeAfterScaling() {
        return checkSizeAfterScaling;
    }

    public void setCheckSizeAfterScaling(boolean checkSizeAfterScaling) {
        this.checkSizeAfterScaling = checkSizeAfterScaling;
    }

    public boolean secureImageUploadsEnabled() {
        return secureImageUploads;
    }

    public void setSecureImageUploads(boolean secureImageUploads) {
        this.secureImageUploads = secureImageUploads;
    }

    public boolean isCsrfProtectionEnabled() {
        return csrfProtection;
    }

    public void setCsrfProtection(boolean enableCsrfProtection) {
        this.csrfProtection = enableCsrfProtection;
    }

    public Map<String, ResourceType> getResourceTypes() {
        return resourceTypes;
    }

    public ResourceType getResourceTypeConfig(String resourceTypeName) {
        // Returns null for a name that was never registered.
        return resourceTypes.get(resourceTypeName);
    }

    /**
     * Adds entries to the existing map instead of replacing it, keyed by getName(). For duplicate
     * names the later entry wins: two entries named "Files" leave only the second. A null list
     * throws in the loop.
     */
    public void setResourceTypes(ArrayList<ResourceType> resourceTypes) {
        for (ResourceType resourceTypeConfig : resourceTypes) {
            this.resourceTypes.put(resourceTypeConfig.getName(), resourceTypeConfig);
        }
    }

    public Map<String, Backend> getBackends() {
        return backends;
    }

    public Backend getBackendConfig(String backendName) {
        return backends.get(backendName);
    }

    /**
     * Works like setResourceTypes: entries are merged by name, and a later duplicate overwrites an
     * earlier one.
     */
    public void setBackends(ArrayList<Backend> backends) {
        for (Backend backendConfig : backends) {
            this.backends.put(backendConfig.getName(), backendConfig);
        }
    }

    public ArrayList<AclRule> getAccessControl() {
        return accessControl;
    }

    /**
     * Inserts AclRule.ALLOW_ALL at index 0 of the list passed in, so that rule comes before every
     * configured rule and the caller's own list object is changed. Each call with the same list
     * adds one more copy. Passing null replaces the empty default, so getAccessControl then
     * returns null.
     */
    public void setAccessControl(ArrayList<AclRule> accessControl) {
        if (accessControl != null) {
            accessControl.add(0, AclRule.ALLOW_ALL);
        }

        this.accessControl = accessControl;
    }

    public Thumbnails getThumbnailsConfig() {
        return thumbnails;
    }

    public void setThumbnails(Thumbnails thumbnails) {
        this.thumbnails = thumbnails;
    }

    public Images getImagesConfig() {
        return images;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public Cache getCacheConfig() {
        return cache;
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    /**
     * Replaces the whole map, so null here makes getExtraHeaders return null.
     */
    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public boolean serveStaticResources() {
        return serveStaticResources;
    }

    public void setServeStaticResources(boolean serveStaticResources) {
        this.serveStaticResources = serveStaticResources;
    }

    /**
     * One storage backend. Resource types and the private directory refer to it by name. Only
     * checkDoubleExtension and disallowUnsafeCharacters default to true; the other flags default
     * to false.
     */
    public static class Backend implements Serializable {
        private String name;
        private String adapter;
        private String baseUrl;
        private String root;
        private boolean checkDoubleExtension = true;
        private boolean disallowUnsafeCharacters = true;
        private boolean forceAscii = false;
        private boolean useProxyCommand = false;
        private boolean overwriteOnUpload = false;
        /**
         * These lists have no initializer and stay null until set, so readers must handle null.
         */
        private List<String> hideFolders;
        private List<String> hideFiles;
        private List<String> htmlExtensions;

        /**
         * Package-private with no initializer, so this map is null until setFileSystemOptions is
         * called.
         */
        HashMap<String, Object> fileSystemOptions;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAdapter() {
            return adapter;
        }

        public void setAdapter(String adapter) {
            this.adapter = adapter;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            // Surrounding whitespace is trimmed, so " /userfiles/ " is stored as "/userfiles/";
            // null stays null.
            this.baseUrl = (baseUrl != null) ? baseUrl.trim() : null;
        }

        public String getRoot() {
            return root;
        }

        public void setRoot(String root) {
            this.root = root;
        }

        public boolean useProxyCommand() {
            return useProxyCommand;
        }

        public void setUseProxyCommand(boolean useProxyCommand) {
            this.useProxyCommand = useProxyCommand;
        }

        public boolean getOverwriteOnUpload() {
            return overwriteOnUpload;
        }

        public void setOverwriteOnUpload(boolean overwriteOnUpload) {
            this.overwriteOnUpload = overwriteOnUpload;
        }

        public boolean disallowUnsafeCharacters() {
            return disallowUnsafeCharacters;
        }

        public void setDisallowUnsafeCharacters(boolean disallowUnsafeCharacters) {
            this.disallowUnsafeCharacters = disallowUnsafeCharacters;
        }

        public boolean checkDoubleExtension() {
            return checkDoubleExtension;
        }

        public void setCheckDoubleExtension(boolean checkDoubleExtension) {
            this.checkDoubleExtension = checkDoubleExtension;
        }

        public boolean forceAscii() {
            return forceAscii;
        }

        public void setForceAscii(boolean forceAscii) {
            this.forceAscii = forceAscii;
        }

        public List<String> getHideFolders() {
            return hideFolders;
        }

        public void setHideFolders(List<String> hideFolders) {
            this.hideFolders = hideFolders;
        }

        public List<String> getHideFiles() {
            return hideFiles;
        }

        public void setHideFiles(List<String> hideFiles) {
            this.hideFiles = hideFiles;
        }

        public List<String> getHtmlExtensions() {
            return this.htmlExtensions;
        }

        public void setHtmlExtensions(List<String> htmlExtensions) {
            this.htmlExtensions = htmlExtensions;
        }

        public HashMap<String, Object> getFileSystemOptions() {
            return fileSystemOptions;
        }

        public void setFileSystemOptions(HashMap<String, Object> fileSystemOptions) {
            this.fileSystemOptions = fileSystemOptions;
        }
    }

    /**
     * Image limits and named sizes. The int fields read as 0 and sizes reads as null until they
     * are set.
     */
    public static class Images implements Serializable {
        private int maxWidth;
        private int maxHeight;
        private int quality;
        private Map<String, ImageSize> sizes;

        public int getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public Map<String, ImageSize> getSizes() {
            return sizes;
        }

        public void setSizes(Map<String, ImageSize> sizes) {
            this.sizes = sizes;
        }
    }

    /**
     * Thumbnails start enabled, and the size list is null until it is set.
     */
    public static class Thumbnails implements Serializable {
        private boolean enabled = true;
        private List<ImageSize> sizes;

        public boolean thumbnailsEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public List<ImageSize> getSizes() {
            return sizes;
        }

        public void setSizes(List<ImageSize> sizes) {
            this.sizes = sizes;
        }
    }

    /**
     * One named category of files. Its backend field holds a backend name, which can be resolved
     * with Config.getBackendConfig. maxSize defaults to 0, and both extension sets are null until
     * their setters run.
     */
    public static class ResourceType implements Serializable {
        private String name;
        private String backend;
        private String directory;
        private Set<String> allowedExtensions;
        private Set<String> deniedExtensions;
        private long maxSize = 0;
        private String label;
        private boolean lazyLoaded = false;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBackendName() {
            return backend;
        }

        public void setBackend(String backend) {
            this.backend = backend;
        }

        public String getDirectory() {
            return directory;
        }

        public void setDirectory(String directory) {
            this.directory = directory;
        }

        public Set<String> getAllowedExtensions() {
            return allowedExtensions;
        }

        /**
         * Takes one comma-delimited string instead of a collection and stores the set that
         * StringUtils.commaDelimitedStringToSet builds from it.
         */
        public void setAllowedExtensions(String allowedExtensions) {
            this.allowedExtensions = StringUtils.commaDelimitedStringToSet(allowedExtensions);
        }

        public Set<String> getDeniedExtensions() {
            return deniedExtensions;
        }

        /**
         * Takes the same comma-delimited string form as setAllowedExtensions.
         */
        public void setDeniedExtensions(String deniedExtensions) {
            this.deniedExtensions = StringUtils.commaDelimitedStringToSet(deniedExtensions);
        }

        public long getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(long maxSize) {
            this.maxSize = maxSize;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isLazyLoaded() {
            return lazyLoaded;
        }

        public void setLazyLoaded(boolean lazyLoaded) {
            this.lazyLoaded = lazyLoaded;
        }
    }

    /**
     * Location of internal files. The thumbs and data subpaths default to "cache/thumbs" and
     * "cache/data", while backend and path are null until set.
     */
    public static class PrivateDir implements Serializable {
        private String backend;
        private String path;
        private String thumbs = "cache/thumbs";
        private String data = "cache/data";

        public String getBackend() {
            return backend;
        }

        public void setBackend(String backend) {
            this.backend = backend;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getThumbs() {
            return thumbs;
        }

        public void setThumbs(String thumbs) {
            this.thumbs = thumbs;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    /**
     * Cache lifetimes stored as ints, which are 0 unless set. Each getter name ends in
     * CacheLifetime, while each setter uses the short field name.
     */
    public static class Cache implements Serializable {
        private int imagePreview;
        private int thumbnails;
        private int proxyCommand;

        public int getImagePreviewCacheLifetime() {
            return imagePreview;
        }

        public void setImagePreview(int imagePreview) {
            this.imagePreview = imagePreview;
        }

        public int getThumbnailsCacheLifetime() {
            return thumbnails;
        }

        public void setThumbnails(int thumbnails) {
            this.thumbnails = thumbnails;
        }

        public int getProxyCommandCacheLifetime() {
            return proxyCommand;
        }

        public void setProxyCommand(int proxyCommand) {
            this.proxyCommand = proxyCommand;
        }
    }
}
