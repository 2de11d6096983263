/*
 * Resolves, once per HTTP request, the folder that a connector command works on. The constructor
 * reads the type and currentFolder request parameters, validates and normalizes the path, picks
 * the resource type and its Backend, and rejects hidden paths. It then checks that the folder
 * exists, creating the resource type's root directory when only that is missing. The other methods
 * pass file and folder operations to the Backend with the resource type and current path filled
 * in. They also build direct or Proxy-command URLs for files and resized images, and compute the
 * folder's ACL result lazily, caching it for the rest of the request.
 */
package com.ixmero.ckfinder.filesystem;

import com.ixmero.ckfinder.acl.Acl;
import com.ixmero.ckfinder.acl.AclResult;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.exception.AccessDeniedException;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.FolderNotFoundException;
import com.ixmero.ckfinder.exception.InvalidFilenameExtensionException;
import com.ixmero.ckfinder.exception.InvalidNameException;
import com.ixmero.ckfinder.exception.InvalidRequestException;
import com.ixmero.ckfinder.filesystem.node.File;
import com.ixmero.ckfinder.filesystem.node.Folder;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.resourcetype.ResourceTypeFactory;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Component
@Lazy
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class WorkingFolder {

    /**
     * Used only to report that a resource type directory was created automatically.
     */
    protected static Logger logger = LoggerFactory.getLogger(WorkingFolder.class);

    /**
     * Normalized form of the currentFolder parameter; every file and folder operation here is
     * relative to this path inside the resource type.
     */
    protected String clientCurrentFolder;
    protected Acl acl;
    /**
     * Null until getAclResult first runs, then reused for the rest of the request.
     */
    protected AclResult aclResult;
    protected ResourceType resourceType;
    protected Config config;
    protected HttpServletRequest request;

    /**
     * Spring calls this for each request when the scoped proxy is first used, so any exception
     * thrown here surfaces at that first use.
     */
    @Autowired
    WorkingFolder(HttpServletRequest request, ResourceTypeFactory resourceTypeFactory, Acl acl, Config config) {
        this.request = request;

        String resourceTypeName = request.getParameter("type");
        String currentFolder = request.getParameter("currentFolder");

        // The raw parameter is validated before it is normalized, so an invalid value is rejected
        // instead of being turned into a usable path.
        if (!PathUtils.isValidPath(currentFolder)) {
            throw new InvalidNameException("Invalid currentFolder request parameter");
        }

        this.clientCurrentFolder = PathUtils.normalizePath(currentFolder);
        this.resourceType = resourceTypeFactory.getResourceType(resourceTypeName);

        this.acl = acl;
        this.config = config;

        Backend backend = this.resourceType.getBackend();
        // The check uses the normalized path, the same form every later backend call receives.
        if (backend.isHiddenPath(this.clientCurrentFolder)) {
            throw new InvalidRequestException("Hidden folder path used: " + this.clientCurrentFolder);
        }

        // Check whether the working folder exists in the resource type; a missing resource type root is created
        if (!backend.hasFolder(this.resourceType, this.clientCurrentFolder)) {


            // Normalized so the comparison with "/" below does not depend on how the directory is
            // written in the configuration.
            String resourceTypeDirectory = PathUtils.normalizePath(this.resourceType.getDirectory());

            // Only a missing root is created, and only when the type has its own directory. For
            // example, type directory "images" with currentFolder "/" creates the directory. A
            // missing "/sub/" throws FolderNotFoundException. If the type directory normalizes to
            // "/", a missing "/" throws as well.
            if (resourceTypeDirectory.equals("/") || !this.clientCurrentFolder.equals("/")) {
                throw new FolderNotFoundException(String.format("Folder %s not found in %s resource type", this.clientCurrentFolder, this.resourceType.getName()));
            } else {
                try {
                    backend.createResourceTypeFolder(this.resourceType);
                    logger.info(String.format("Directory for resource type \"%s\" doesn't exist - it has been created automatically", this.resourceType.getName()));
                } catch (IOException e) {
                    // The IOException is kept as the cause of the AccessDeniedException.
                    throw new AccessDeniedException("Couldn't create resource type directory. Please check file system permissions.", e);
                }
            }
        }
    }


    public ResourceType getResourceType() {
        return this.resourceType;
    }

    public Backend getBackend() {
        return this.getResourceType().getBackend();
    }


    /**
     * List all files from current Folder.
     */
    public List<File> listFiles() throws IOException {
        return this.getBackend().listFiles(this.getResourceType(), this.getCurrentFolderPath());
    }


    /**
     * Write a file in a current folder.
     */
    public void writeFile(String fileName, InputStream inputStream) {
        this.getBackend().writeFile(this.resourceType, this.getCurrentFolderPath(), fileName, inputStream);
    }

    /**
     * Determines if file is a file and exists.
     */
    public boolean hasFile(String fileName) {
        return this.getBackend().hasFile(this.resourceType, this.getCurrentFolderPath(), fileName);
    }


    /**
     *  Gets file size.
     */
    public long getFileSize(String fileName) {
        return this.getBackend().getFileSize(this.resourceType, this.getCurrentFolderPath(), fileName);
    }

    /**
     * Read a file.
     */
    public InputStream readFile(String fileName) {
        return this.getBackend().readFile(this.resourceType, this.getCurrentFolderPath(), fileName);
    }

    /**
     * List all folders from current Folder.
     * @return the list of folders
     */
    public List<Folder> listFolders() throws IOException {
        return this.getBackend().listFolders(this.getResourceType(), this.getCurrentFolderPath());
    }

    public String renameFile(String fileName, String newFileName) {
        return this.getBackend().renameFile(this.resourceType, this.getCurrentFolderPath(), fileName, newFileName);
    }

    public String createFolder(String folderName) {
        Backend backend = this.resourceType.getBackend();

        return backend.createFolder(this.resourceType, this.getCurrentFolderPath(), folderName);
    }

    public String rename(String newFolderName) {
        Backend backend = this.getBackend();

        String oldFolderName = PathUtils.getLastPathElement(this.getCurrentFolderPath());
        // Renames the current folder itself: the last element of its path is the old name, and the
        // rename is done inside the parent path.
        return backend.renameFolder(this.resourceType, this.getParentFolderPath(), oldFolderName, newFolderName);
    }

    /**
     * Deletes the current folder.
     */
    public void delete() {
        this.getBackend().deleteFolder(this.resourceType, this.getCurrentFolderPath());
    }

    /**
     *  Gets path of the current folder. in respect to the <i>types</i> directory.
     */
    public String getCurrentFolderPath() {
        return this.clientCurrentFolder;
    }

    /**
     * Gets path of the parent folder.
     */
    public String getParentFolderPath() {
        // Normalized again so the parent path has the same form as the current path used
        // elsewhere.
        return PathUtils.normalizePath(PathUtils.getParentFolder(this.getCurrentFolderPath()));
    }

    public String getUrl() {
        String resourceTypeUrl = this.getResourceType().getUrl();
        String workingFolderUrl = PathUtils.combinePaths(resourceTypeUrl, this.getCurrentFolderPath());

        // When the paths cannot be combined, the caller gets null and nothing is encoded.
        if (workingFolderUrl == null) {
            return null;
        }

        // encodePath escapes characters that are not valid in a path segment but keeps the "/"
        // separators, and the trailing slash marks the result as a folder URL.
        return PathUtils.addTrailingSlash(UriUtils.encodePath(workingFolderUrl, StandardCharsets.UTF_8));
    }

    /**
     * Builds a connector URL with command=Proxy from the current request URL. Each value is
     * encoded whole before being added, so "&", "=" and "+" in a name stay part of it, and "cache"
     * is included only when the configured lifetime is positive.
     */
    protected String buildProxyCommandUrl(String fileName, String resizedImageFileName) {
        // The servlet request URL has scheme, host, port and path but no query string, so the
        // previous query is replaced, not extended.
        String connectorUrl = this.request.getRequestURL().toString();

        LinkedMultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
        // set replaces any earlier value, so each parameter appears once in the result.
        parameters.set("command", "Proxy");
        parameters.set("type", this.resourceType.getName());
        parameters.set("currentFolder", UriUtils.encode(this.getCurrentFolderPath(), StandardCharsets.UTF_8));
        parameters.set("fileName", UriUtils.encode(fileName, StandardCharsets.UTF_8));

        if (resizedImageFileName != null) {
            parameters.set("thumbnail", UriUtils.encode(resizedImageFileName, StandardCharsets.UTF_8));
        }

        Config.Cache cacheConfig = this.config.getCacheConfig();
        int proxyCommandCacheLifetime = cacheConfig.getProxyCommandCacheLifetime();

        if (proxyCommandCacheLifetime > 0) {
            parameters.set("cache", String.valueOf(proxyCommandCacheLifetime));
        }

        // build() does not encode again, so the values encoded above are not encoded twice.
        return UriComponentsBuilder.fromHttpUrl(connectorUrl).queryParams(parameters).build().toString();
    }

    public String getFileUrl(String fileName) {
        Backend backend = this.getBackend();

        // The name is checked before the backend looks up the file, so a malformed name yields
        // InvalidRequestException rather than FileNotFoundException.
        if (!backend.isValidFileName(fileName)) {
            throw new InvalidRequestException("Invalid file name");
        }

        if (!backend.hasFile(this.resourceType, this.getCurrentFolderPath(), fileName)) {
            throw new FileNotFoundException("File not found");
        }

        ResourceType resourceType = this.getResourceType();

        // When the backend serves files through the Proxy command, the resource type URL is not
        // used, and no thumbnail parameter is sent.
        if (this.getBackend().usesProxyCommand()) {
            return this.buildProxyCommandUrl(fileName, null);
        }

        String resourceTypeUrl = resourceType.getUrl();
        // The resource type URL, current folder and file name are joined first, and the whole path
        // is encoded once.
        String fileUrl = PathUtils.combinePaths(resourceTypeUrl, this.getCurrentFolderPath(), fileName);

        if (fileUrl == null) {
            return null;
        }

        return UriUtils.encodePath(fileUrl, StandardCharsets.UTF_8);
    }

    public String getResizedImageUrl(String fileName, String resizedImageFileName) {
        Backend backend = this.getBackend();

        if (!backend.isValidFileName(fileName)) {
            throw new InvalidRequestException("Invalid file name");
        }

        String fileNameExtension = StringUtils.getFilenameExtension(fileName);
        String resizedImageExtension = StringUtils.getFilenameExtension(resizedImageFileName);

        ResourceType resourceType = this.getResourceType();

        // Both the original and the resized name must carry an extension allowed by the resource
        // type, and this is checked before the file's existence.
        if (!resourceType.isAllowedExtension(fileNameExtension) || !resourceType.isAllowedExtension(resizedImageExtension)) {
            throw new InvalidFilenameExtensionException("Invalid filename extension");
        }

        if (!backend.hasFile(resourceType, this.getCurrentFolderPath(), fileName)) {
            throw new FileNotFoundException("File not found");
        }


        if (this.getBackend().usesProxyCommand()) {
            return this.buildProxyCommandUrl(fileName, resizedImageFileName);
        }

        String resourceTypeUrl = this.getResourceType().getUrl();
        // Resized images sit under a "__thumbs" segment below the current folder, in a folder
        // named after the original file, with the resized name last.
        String fileUrl = PathUtils.combinePaths(resourceTypeUrl, this.getCurrentFolderPath(), "__thumbs", fileName, resizedImageFileName);

        if (fileUrl == null) {
            return null;
        }

        return UriUtils.encodePath(fileUrl, StandardCharsets.UTF_8);
    }

    public AclResult getAclResult() {
        if (this.aclResult == null) {
            // Keyed by resource type name and current folder path, and computed only on the first
            // call.
            this.aclResult = this.acl.check(this.getResourceType().getName(), this.getCurrentFolderPath());
        }

        return this.aclResult;
    }

    public void validateDoubleExtensions(String fileName) {
        this.getBackend().validateDoubleExtensions(this.getResourceType(), fileName);
    }

    public int getAclMask() {
        // Reads the mask from the cached result, so repeated calls cost a single ACL check per
        // request.
        return this.getAclResult().getMask();
    }

}
