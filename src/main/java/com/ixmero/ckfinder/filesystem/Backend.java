package com.ixmero.ckfinder.filesystem;

import com.ixmero.ckfinder.acl.Acl;
import com.ixmero.ckfinder.acl.AclResult;
import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.exception.AccessDeniedException;
import com.ixmero.ckfinder.exception.AlreadyExistsException;
import com.ixmero.ckfinder.exception.FileNotFoundException;
import com.ixmero.ckfinder.exception.InvalidFilenameExtensionException;
import com.ixmero.ckfinder.exception.InvalidNameException;
import com.ixmero.ckfinder.filesystem.node.File;
import com.ixmero.ckfinder.filesystem.node.Folder;
import com.ixmero.ckfinder.filesystem.node.Node;
import com.ixmero.ckfinder.resourcetype.ResourceType;
import com.ixmero.ckfinder.utils.PathUtils;
import com.ixmero.ckfinder.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /**
     * Files.isRegularFile and Files.isDirectory follow symbolic links, so links are listed like
     * their targets.
     */
    private static final DirectoryStream.Filter<Path> filesFilter = entry -> Files.isRegularFile(entry);

    private static final DirectoryStream.Filter<Path> foldersFilter = entry -> Files.isDirectory(entry);

    /**
     * Orders by lower-cased name. List.sort is stable, so names differing only in case keep the
     * directory stream's order. toLowerCase() without a locale uses the default locale.
     */
    private static Comparator<Node> nodeComparator = new Comparator<Node>() {

        private Comparator<String> naturalOrderComparator = Comparator.naturalOrder();

        @Override
        public int compare(Node n1, Node n2) {
            return naturalOrderComparator.compare(n1.getName().toLowerCase(), n2.getName().toLowerCase());
        }
    };

    protected Config.Backend config;

    protected FileSystem fileSystem;

    private Acl acl;

    private Pattern hideFoldersPattern;

    private Pattern hideFilesPattern;

    public Backend(Config.Backend config, FileSystem fileSystem, Acl acl) {
        this.config = config;
        this.fileSystem = fileSystem;
        this.acl = acl;

        // An absent or empty list leaves the pattern null, and the isHidden checks then treat
        // nothing as hidden.
        List<String> hideFilesList = config.getHideFiles();
        if (hideFilesList != null && !hideFilesList.isEmpty()) {
            hideFilesPattern = Pattern.compile(buildHiddenNodePattern(hideFilesList));
        }

        List<String> hideFoldersList = config.getHideFolders();
        if (hideFoldersList != null && !hideFoldersList.isEmpty()) {
            hideFoldersPattern = Pattern.compile(buildHiddenNodePattern(hideFoldersList));
        }
    }

    /**
     * Characters that get a backslash in hidden-name patterns so they match literally.
     */
    protected static final char[] ESCAPABLE_CHARS = "^$[]{}<>+-=()!|".toCharArray();

    private static String buildHiddenNodePattern(List<String> hiddenList) {
        StringBuilder sb = new StringBuilder("^(");
        for (String item : hiddenList) {
            // "^(" is two characters and each appended item adds at least "()", so the length
            // exceeds 3 for every item after the first, and only those get a separator.
            if (sb.length() > 3) {
                sb.append("|");
            }
            // Escape . [ ] too :)
            item = item.replaceAll("\\.", "\\\\.");
            item = item.replaceAll("\\*", ".*");
            item = item.replaceAll("\\?", ".");

            // Each listed character gets a backslash so it matches literally. '.', '*' and '?' are
            // not in the list, so the wildcards inserted above are left intact.
            for (char escapableCharacter : ESCAPABLE_CHARS) {
                String escaped = String.format("\\%s", escapableCharacter);
                // quoteReplacement stops the backslash from being read as a replacement escape, so
                // "\^" is inserted literally.
                item = item.replaceAll(escaped, Matcher.quoteReplacement(escaped));
            }

            sb.append("(");
            sb.append(item);
            sb.append(")");
        }
        // The alternation is anchored at both ends, so a name must match one entry entirely rather
        // than just contain it. Matching is case-sensitive.
        sb.append(")$");
        return sb.toString();
    }

    public boolean usesProxyCommand() {
        return config.useProxyCommand();
    }

    /**
     * Return base URL needed to create file view URL by appending the relative path.
     * If {@link #usesProxyCommand()} is true, this method will always return null.
     *
     * @return base URL
     */
    public String getBaseUrl() {
        if (usesProxyCommand()) {
            return null;
        }

        return config.getBaseUrl();
    }

    /**
     * Return root path ending with slash
     *
     * @return root path
     */
    public String getRoot() {
        // The configured root may lack a trailing slash; one is added here.
        return PathUtils.addTrailingSlash(config.getRoot());
    }

    public String getName() {
        return config.getName();
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    /**
     * Convert the given path, which is a relative path in the configured root directory, to a path in the file system.
     *
     * @param path the relative path
     * @return the corresponding path in the file system
     */
    protected Path toFileSystemPath(String path) throws IllegalArgumentException {
        // Remove leading and trailing slashes:
        path = StringUtils.trim(path, '/');
        path = StringUtils.trim(path, '\\');

        // An absolute path would make resolve return it unchanged and bypass the root, so it is
        // refused before resolving.
        if (getFileSystem().getPath(path).isAbsolute()) {
            throw new IllegalArgumentException("Expected relative path");
        }

        Path rootPath = getFileSystem().getPath(getRoot()).normalize();
        // Normalizing after resolve folds away "." and ".." segments, so input such as "a/../../x"
        // ends up outside the root and is refused by the check below.
        Path resolvedPath = rootPath.resolve(path).normalize();

        // Path.startsWith compares whole name elements, so a sibling such as "/data/root2" does
        // not count as inside "/data/root". An empty path resolves to the root itself and passes.
        if (!resolvedPath.startsWith(rootPath)) {
            // Paths escaping the configured root path
            throw new IllegalArgumentException("Path escapes the backend root path");
        }

        return resolvedPath;
    }

    /**
     * List files in a folder
     *
     * @param resourceType the resource type
     * @param folderPath   folder path
     * @param allowHidden  if <code>true</code>, hidden files will be also listed
     *                     (it's useful for resource type folders that itself are named like a hidden folder)
     * @return the list of {@link File} objects
     * @throws IOException when IO error occurs
     */
    public List<File> listFiles(ResourceType resourceType, String folderPath, boolean allowHidden) throws IOException {
        // With allowHidden, both the folder path check and the per-file hidden check are skipped.
        // The extension filter still applies.
        if (!allowHidden && isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder name is configured as hidden: " + folderPath);
        }

        List<File> files = new ArrayList<>();

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath));
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(fsPath, filesFilter)) {
            for (Path p : directoryStream) {
                if (!Files.isRegularFile(p)) {
                    continue;
                }

                String fileName = p.getFileName().toString();

                if (!allowHidden && isHiddenFile(fileName)) {
                    continue;
                }

                String fileNameExt = StringUtils.getFilenameExtension(fileName);

                // Files with an extension the resource type does not allow are silently left out
                // of the listing.
                if (!resourceType.isAllowedExtension(fileNameExt)) {
                    continue;
                }

                File file = new File()
                        .setName(fileName)
                        .setSize(Files.size(p))
                        .setLastModifiedTime(Files.getLastModifiedTime(p));

                files.add(file);
            }
        }

        files.sort(nodeComparator);

        return files;
    }

    /**
     * List files in a folder
     *
     * @param resourceType the resource type
     * @param folderPath   folder path
     * @return the list of {@link File} objects
     * @throws IOException when IO error occurs
     */
    public List<File> listFiles(ResourceType resourceType, String folderPath) throws IOException {
        return listFiles(resourceType, folderPath, false);
    }

    /**
     * List the sub folders in a folder
     *
     * @param resourceType the resource type
     * @param folderPath   parent folder path
     * @return the list of {@link Folder} objects
     * @throws IOException when IO error occurs
     */
    public List<Folder> listFolders(ResourceType resourceType, String folderPath) throws IOException {
        if (isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder name is configured as hidden: " + folderPath);
        }

        List<Folder> folders = new ArrayList<>();

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath));
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(fsPath, foldersFilter)) {
            for (Path p : directoryStream) {
                if (!Files.isDirectory(p)) {
                    continue;
                }

                String folderName = p.getFileName().toString();

                if (isHiddenFolder(folderName)) {
                    continue;
                }

                // The ACL path is relative to the resource type folder, without its directory
                // prefix.
                AclResult aclResult = acl.check(resourceType, PathUtils.combinePaths(folderPath, folderName));

                if (aclResult.allowsFor(Permission.FOLDER_VIEW)) {

                    Folder folder = new Folder()
                            .setName(folderName)
                            .setAclResult(aclResult)
                            .setHasChildren(folderContainsSubfolders(resourceType, PathUtils.combinePaths(folderPath, folderName)));

                    folders.add(folder);
                }
            }
        }

        folders.sort(nodeComparator);

        return folders;
    }

    /**
     * Check if the given folder exists
     *
     * @param resourceType the resource type
     * @param folderPath   folder path
     * @param allowHidden  if <code>true</code>, hidden files will be also checked
     *                     (it's useful for resource type folders that itself are named like a hidden folder)
     * @return <code>true</code> if the folder exists
     */
    public boolean hasFolder(ResourceType resourceType, String folderPath, boolean allowHidden) {
        // Unlike hasFile, a hidden path throws here instead of returning false.
        if (!allowHidden && isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder name is configured as hidden: " + folderPath);
        }

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath));
        return Files.exists(fsPath) && Files.isDirectory(fsPath);
    }

    /**
     * Check if the given folder exists
     *
     * @param resourceType the resource type
     * @param folderPath   folder path
     * @return <code>true</code> if the folder exists
     */
    public boolean hasFolder(ResourceType resourceType, String folderPath) {
        return hasFolder(resourceType, folderPath, false);
    }

    /**
     * Validation and the hidden checks run on the name as given. The ASCII conversion may change
     * it afterwards, and the returned name is the one actually created.
     */
    public String createFolder(ResourceType resourceType, String folderPath, String folderName) {
        if (!isValidFolderName(folderName)) {
            throw new InvalidNameException("Invalid folder name: " + folderName);
        }

        // check if folder is valid
        if (isHiddenPath(folderPath) || isHiddenFolder(folderName)) {
            throw new InvalidNameException("Folder name is configured as hidden: " + PathUtils.combinePaths(folderPath, folderName));
        }

        if (config.forceAscii()) {
            folderName = StringUtils.convertToAscii(folderName);
        }

        String resourceTypeRelativePath = PathUtils.combinePaths(folderPath, folderName);
        if (hasFolder(resourceType, resourceTypeRelativePath)) {
            throw new AlreadyExistsException(
                    String.format("Folder \"%s\" already exists in resource type \"%s\"", resourceTypeRelativePath, resourceType.getName())
            );
        }

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, folderName));

        try {
            // createDirectory fails if the parent is missing or the folder appeared after the
            // check above. Both cases surface as AccessDeniedException.
            Files.createDirectory(fsPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Could not create dir", e);
        }

        return folderName;
    }

    /**
     * Creates any missing parents and does not fail if the folder already exists. No name or
     * hidden checks are made.
     */
    public void createFolder(ResourceType resourceType, String folderPath) {
        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath));

        try {
            Files.createDirectories(fsPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Could not create dir", e);
        }
    }

    /**
     * Creates resource type folder
     *
     * @param resourceType resource type
     * @throws IOException when IO error occurs
     */
    public void createResourceTypeFolder(ResourceType resourceType) throws IOException {
        // Throws if the folder already exists or its parent is missing.
        Path fsPath = toFileSystemPath(resourceType.getDirectory());
        Files.createDirectory(fsPath);
    }

    public boolean folderContainsSubfolders(ResourceType resourceType, String folderPath) throws IOException {
        // check if folder is valid
        if (isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder name is configured as hidden: " + folderPath);
        }

        // A missing folder counts as having no subfolders rather than as an error.
        try {
            Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath));
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(fsPath, foldersFilter)) {
                for (Path path : directoryStream) {
                    if (!Files.isDirectory(path)) {
                        continue;
                    }

                    String aclPathToCheck = PathUtils.combinePaths(folderPath, path.getFileName().toString());

                    // Here the ACL is checked by resource type name, with the path relative to the
                    // resource type.
                    AclResult aclResult = acl.check(resourceType.getName(), aclPathToCheck);

                    // Returns at the first child that is viewable and not hidden.
                    if (aclResult.allowsFor(Permission.FOLDER_VIEW) && !isHiddenFolder(path.getFileName().toString())) {
                        return true;
                    }
                }
                return false;
            }
        } catch (NoSuchFileException e) {
            return false;
        }

    }

    /**
     * Returns false instead of throwing for invalid, hidden or disallowed names, so getFileSize
     * reports those as not found.
     */
    public boolean hasFile(ResourceType resourceType, String folderPath, String fileName) {
        // check if file is valid
        if (!isValidFileName(fileName) ||
                !resourceType.isAllowedExtension(StringUtils.getFilenameExtension(fileName))
                || isHiddenFile(fileName)) {
            return false;
        }

        // check if folder is valid
        if (isHiddenPath(folderPath)) {
            return false;
        }

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, fileName));
        return Files.exists(fsPath) && Files.isRegularFile(fsPath);
    }

    public long getFileSize(ResourceType resourceType, String folderPath, String fileName) {
        if (!hasFile(resourceType, folderPath, fileName)) {
            throw new FileNotFoundException();
        }

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, fileName));

        try {
            return Files.size(fsPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Could not check file size", e);
        }
    }

    /**
     * Checks if file exists
     *
     * @param filePath the path to the file, relative to the backend root
     * @return <code>true</code> if the file exists
     */
    public boolean hasFile(String filePath) {
        Path fsPath = toFileSystemPath(filePath);
        return Files.exists(fsPath) && Files.isRegularFile(fsPath);
    }

    /**
     * An existing file with the sanitized name is overwritten. The parent folder must already
     * exist. The stream is read to its end but not closed here; the caller keeps ownership.
     */
    public void writeFile(ResourceType resourceType, String folderPath, String fileName, InputStream in) {
        // check if file is valid
        if (!isValidFileName(fileName)) {
            throw new InvalidNameException("Invalid file name: " + fileName);
        }

        if (!resourceType.isAllowedExtension(StringUtils.getFilenameExtension(fileName))) {
            throw new InvalidFilenameExtensionException();
        }

        if (isHiddenFile(fileName)) {
            throw new InvalidNameException("File name is configured as hidden: " + fileName);
        }

        // convert to safe/ASCII file name
        fileName = sanitizeFileName(resourceType, fileName);

        // The path uses the sanitized name, while the checks above ran on the name as passed in.
        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, fileName));

        try {
            Files.copy(in, fsPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AccessDeniedException("Couldn't write file under " + fsPath, e);
        }
    }

    /**
     * Writes file content from the {@link java.io.InputStream}.
     * This variant of write method doesn't validate file and resource type.
     *
     * @param filePath file path, relative to the backend root
     * @param in       InputStream to read from
     */
    public void writeFile(String filePath, InputStream in) {
        // Missing parent folders are created first and an existing file is replaced. The stream is
        // not closed here.
        Path fsPath = toFileSystemPath(filePath);

        try {
            Files.createDirectories(fsPath.getParent());
            Files.copy(in, fsPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AccessDeniedException("Couldn't write file under " + fsPath, e);
        }
    }

    public InputStream readFile(ResourceType resourceType, String folderPath, String fileName) {
        // check if file is valid
        if (!isValidFileName(fileName)) {
            throw new InvalidNameException("Invalid file name: " + fileName);
        }

        if (!resourceType.isAllowedExtension(StringUtils.getFilenameExtension(fileName))) {
            throw new InvalidFilenameExtensionException();

        }

        if (isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder is configured as hidden: " + folderPath);
        }

        if (isHiddenFile(fileName)) {
            throw new InvalidNameException("File name is configured as hidden: " + fileName);
        }

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, fileName));

        try {
            // The returned stream is open; the caller must close it.
            return Files.newInputStream(fsPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Could not read file: " + fsPath, e);
        }
    }

    /**
     * Reads file content. This variant of readFile method doesn't validate file name and resource type.
     *
     * @param filePath file path, relative to the backend root
     * @return InputStream for reading file content
     */
    public InputStream readFile(String filePath) {
        Path fsPath = toFileSystemPath(filePath);

        try {
            // Every IOException, including permission errors, is reported as
            // FileNotFoundException.
            return Files.newInputStream(fsPath);
        } catch (IOException e) {
            throw new FileNotFoundException("File not found: " + fsPath);
        }
    }

    public void deleteFile(ResourceType resourceType, String folderPath, String fileName) {
        // check if file is valid
        if (!isValidFileName(fileName)) {
            throw new InvalidNameException("Invalid file name: " + fileName);
        }

        if (!resourceType.isAllowedExtension(StringUtils.getFilenameExtension(fileName))) {
            throw new InvalidFilenameExtensionException();
        }

        if (isHiddenFile(fileName)) {
            throw new InvalidNameException("File name is configured as hidden: " + fileName);
        }

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, fileName));

        try {
            // Files.delete also removes an empty directory. A missing path or a non-empty
            // directory raises IOException, which is reported as AccessDeniedException.
            Files.delete(fsPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Couldn't delete file: " + fsPath, e);
        }
    }

    /**
     * Deletes file on given path. This variant of deleteFile method doesn't validate file name and resource type.
     *
     * @param filePath path to file
     */
    public void deleteFile(String filePath) {
        Path fsPath = toFileSystemPath(filePath);

        try {
            // Any failure, not only a missing file, is reported as FileNotFoundException.
            Files.delete(fsPath);
        } catch (IOException e) {
            throw new FileNotFoundException("File not found: " + fsPath);
        }
    }

    public String renameFile(ResourceType resourceType, String folderPath, String fileName, String newFileName,
                             boolean allowHidden) {

        if (!isValidFileName(fileName) || !isValidFileName(newFileName)) {
            throw new InvalidNameException("Invalid file name: " + fileName);
        }

        // check if file is valid
        if (!isValidFileName(newFileName)) {
            throw new InvalidNameException("Invalid file name: " + newFileName);
        }

        // check if both extensions are allowed
        String oldExtension = StringUtils.getFilenameExtension(fileName);
        String newExtension = StringUtils.getFilenameExtension(newFileName);
        // Both extensions are checked on the names as given, before newFileName is sanitized.
        if (!resourceType.isAllowedExtension(oldExtension)
                || !resourceType.isAllowedExtension(newExtension)) {
            throw new InvalidFilenameExtensionException();
        }

        // convert to safe/ASCII file name
        newFileName = sanitizeFileName(resourceType, newFileName);

        if (!allowHidden && isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder is configured as hidden: " + folderPath);
        }

        if (!allowHidden && isHiddenFile(fileName)) {
            throw new InvalidNameException("File name is configured as hidden: " + fileName);
        }

        // This check sees the sanitized name, which is the one written to disk.
        if (!allowHidden && isHiddenFile(newFileName)) {
            throw new InvalidNameException("File name is configured as hidden: " + newFileName);
        }

        Path fsOldPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, fileName));
        Path fsNewPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, newFileName));

        if (!Files.exists(fsOldPath) || !Files.isRegularFile(fsOldPath)) {
            throw new FileNotFoundException("Couldn't find file to rename.");
        }

        // Where the file system ignores case, a rename that only changes letter case is refused
        // here because the target already "exists".
        if (Files.exists(fsNewPath)) {
            throw new AlreadyExistsException("Target file already exists.");
        }

        try {
            // Without REPLACE_EXISTING, a target created after the check makes the move fail, and
            // this is reported as AccessDeniedException instead of overwriting.
            Files.move(fsOldPath, fsNewPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Could not rename file.", e);
        }

        return newFileName;
    }

    public String renameFile(ResourceType resourceType, String folderPath, String fileName, String newFileName) {
        return renameFile(resourceType, folderPath, fileName, newFileName, false);
    }

    public String renameFolder(ResourceType resourceType, String folderPath, String oldFolderName, String newFolderName,
                               boolean allowHidden, boolean validateNames) {

        if (validateNames && !isValidFolderName(oldFolderName)) {
            throw new InvalidNameException("Invalid folder name: " + oldFolderName);
        }

        // check if new folder name is valid
        if (validateNames && !isValidFolderName(newFolderName)) {
            throw new InvalidNameException("Invalid folder name: " + newFolderName);
        }

        // Sanitizing always runs, even with validateNames false, and the hidden checks below see
        // the sanitized name.
        newFolderName = PathUtils.sanitizeFileName(newFolderName, config.disallowUnsafeCharacters(), config.forceAscii());

        if (!allowHidden && isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder is configured as hidden: " + folderPath);
        }

        if (!allowHidden && isHiddenFolder(oldFolderName)) {
            throw new InvalidNameException("Folder name is configured as hidden: " + oldFolderName);
        }

        if (!allowHidden && isHiddenFolder(newFolderName)) {
            throw new InvalidNameException("Folder name is configured as hidden: " + newFolderName);
        }

        Path fsOldPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, oldFolderName));
        Path fsNewPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath, newFolderName));

        if (!Files.exists(fsOldPath) || !Files.isDirectory(fsOldPath)) {
            throw new FileNotFoundException("Couldn't find folder to rename.");
        }

        if (Files.exists(fsNewPath)) {
            throw new AlreadyExistsException("Target folder already exists.");
        }

        try {
            Files.move(fsOldPath, fsNewPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Could not rename folder.", e);
        }

        return newFolderName;
    }

    /**
     * Renames folder.
     *
     * @param folderPath    path to folder that must be moved
     * @param newFolderPath new folder path
     */
    public void renameFolder(String folderPath, String newFolderPath) {
        Path fsOldPath = toFileSystemPath(folderPath);
        Path fsNewPath = toFileSystemPath(newFolderPath);
        try {
            // No name or hidden checks are made, and the move fails if the target exists.
            // Files.move cannot carry a non-empty folder to another file store.
            Files.move(fsOldPath, fsNewPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Access denied", e);
        }
    }

    public String renameFolder(ResourceType resourceType, String folderPath, String oldFolderName, String newFolderName) {
        return renameFolder(resourceType, folderPath, oldFolderName, newFolderName, false, true);
    }

    /**
     * Deletes folder.
     *
     * @param resourceType resource type
     * @param folderPath   path of the folder to delete
     * @param allowHidden  if <code>true</code>, hidden folder and it's files will be also deleted
     *                     (it's useful for resource type folders that itself are named like a hidden folder)
     */
    public void deleteFolder(ResourceType resourceType, String folderPath, boolean allowHidden) {
        if (!allowHidden && isHiddenPath(folderPath)) {
            throw new InvalidNameException("Folder is configured as hidden: " + folderPath);
        }

        Path fsPath = toFileSystemPath(PathUtils.combinePaths(resourceType.getDirectory(), folderPath));

        if (!Files.exists(fsPath) || !Files.isDirectory(fsPath)) {
            throw new FileNotFoundException("Couldn't find file to rename.");
        }

        try {
            deleteFolderTree(fsPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Couldn't delete folder: " + fsPath, e);
        }
    }

    public void deleteFolder(ResourceType resourceType, String folderPath) {
        deleteFolder(resourceType, folderPath, false);
    }

    /**
     * Deletes folder. This variant of deleteFolder method doesn't validate folder name and resource type.
     * It also deletes files and folders within subdirectory to delete folders with all their content.
     *
     * @param folderPath path of directory to delete
     */
    public void deleteFolder(String folderPath) {
        Path fsPath = toFileSystemPath(folderPath);

        try {
            deleteFolderTree(fsPath);
        } catch (IOException e) {
            throw new AccessDeniedException("Couldn't delete folder: " + fsPath, e);
        }
    }

    /**
     * Deletes a folder and all of its contents.
     *
     * @param fsPath the directory to delete, in the file system.
     */
    private void deleteFolderTree(Path fsPath) throws IOException {
        // Files are deleted as they are visited, and each folder is deleted in postVisitDirectory
        // after its contents, so it is empty by then. Symbolic links are not followed, so a link
        // is removed rather than its target. The first failure stops the walk and leaves the tree
        // partly deleted.
        Files.walkFileTree(fsPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // exc is non-null when listing the folder failed. The delete is still attempted
                // and fails if entries remain.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * The name comes back unchanged when no such file exists or when uploads are configured to
     * overwrite.
     */
    public String autorenameFile(ResourceType resourceType, String folderPath, String fileName) {
        if (!hasFile(resourceType, folderPath, fileName) || config.getOverwriteOnUpload()) {
            return fileName;
        }

        // Splits at the first dot. "photo.tar.gz" becomes "photo(1).tar.gz", then
        // "photo(2).tar.gz". "README" becomes "README(1)", and ".htaccess" becomes "(1).htaccess".
        int extPartIndex = fileName.indexOf('.');
        String baseName = fileName;
        String extension = null;

        if (extPartIndex != -1) {
            baseName = fileName.substring(0, extPartIndex);
            extension = fileName.substring(extPartIndex + 1);
        }

        int i = 0;
        do {
            i++;

            if (extension == null) {
                fileName = String.format("%s(%s)", baseName, i);
            } else {
                fileName = String.format("%s(%s).%s", baseName, i, extension);
            }
        } while (hasFile(resourceType, folderPath, fileName));

        return fileName;
    }

    /**
     * Rename file (if needed) to be safe/ASCII,
     *
     * @param resourceType resource type
     * @param fileName     file name
     * @return file name with converted characters
     */
    public String sanitizeFileName(ResourceType resourceType, String fileName) {
        String cleanFileName = PathUtils.sanitizeFileName(fileName, config.disallowUnsafeCharacters(), config.forceAscii());
        if (config.checkDoubleExtension()) {
            // StringTokenizer drops empty tokens, so leading or repeated dots are lost whenever
            // this branch rewrites the name.
            StringTokenizer st = new StringTokenizer(cleanFileName, ".");
            int tokensCount = st.countTokens();
            // This runs only for three or more parts. The first part stays as the base and the
            // last as the final extension, which is not checked here. Each middle part is joined
            // with '.' if allowed, otherwise with '_'. Example: "a.php.jpg" with php not allowed
            // becomes "a_php.jpg".
            if (st.countTokens() > 2) {
                StringBuilder sb = new StringBuilder();
                sb.append(st.nextToken());
                int i = 0;
                // Runs tokensCount - 2 times, once per middle part.
                while (i++ < tokensCount - 2 && st.hasMoreTokens()) {
                    String ext = st.nextToken();
                    sb.append(resourceType.isAllowedExtension(ext) ? '.' : '_');
                    sb.append(ext);
                }
                sb.append('.').append(st.nextToken());
                cleanFileName = sb.toString();
            }
        }

        return cleanFileName;
    }

    /**
     * Verifies if all extensions in file name are allowed.
     * Used for file uploads.
     *
     * @param resourceType resource type
     * @param fileName     file name
     */
    public void validateDoubleExtensions(ResourceType resourceType, String fileName) {
        // Throws on the first extension the resource type does not allow. Nothing is checked when
        // double-extension checking is off.
        if (config.checkDoubleExtension()) {
            List<String> extensions = StringUtils.getFilenameExtensions(fileName);
            for (String ext : extensions) {
                if (!resourceType.isAllowedExtension(ext)) {
                    throw new InvalidFilenameExtensionException();
                }
            }
        }
    }

    public boolean isAllowedHtmlExtension(String fileNameExtension) {
        List<String> allowedHtmlExtensions = config.getHtmlExtensions();
        if (fileNameExtension == null || allowedHtmlExtensions == null || allowedHtmlExtensions.isEmpty()) {
            return false;
        }
        // Only the argument is lower-cased, so configured entries match only when written in lower
        // case.
        return allowedHtmlExtensions.contains(fileNameExtension.toLowerCase());
    }

    /**
     * Check whether the given file name is matched by any pattern in the "hide files" list
     *
     * @param fileName the file name to check
     * @return <code>true</code> if the given file must be hidden
     */
    public boolean isHiddenFile(String fileName) {
        if (hideFilesPattern == null) {
            return false;
        }
        // The pattern is anchored at both ends, so find() acts as a full match of the name.
        return hideFilesPattern.matcher(fileName).find();
    }

    /**
     * Check whether the given folder name is matched by any pattern in the "hide folders" list
     *
     * @param folderName the folder name to check
     * @return <code>true</code> if the given folder must be hidden
     */
    public boolean isHiddenFolder(String folderName) {
        if (hideFoldersPattern == null) {
            return false;
        }
        return hideFoldersPattern.matcher(folderName).find();
    }

    /**
     * Check whether a given path contains any fragments (e.g. subfolders) that must be hidden
     *
     * @param folderPath the path to check
     * @return <code>true</code> if the path must be hidden
     */
    public boolean isHiddenPath(String folderPath) {
        // A null path counts as not hidden. folderContainsSubfolders(resourceType) relies on this.
        if ((hideFoldersPattern == null) || (folderPath == null)) {
            return false;
        }
        // Only '/' separates segments. split drops trailing empty segments, but a leading or
        // doubled slash yields an empty segment that is tested too.
        String[] pathPart = folderPath.split("/");
        for (String part : pathPart) {
            if (isHiddenFolder(part)) {
                return true;
            }
        }

        return false;
    }

    public boolean isValidFileName(String fileName) {
        return PathUtils.isValidFileName(fileName, config.disallowUnsafeCharacters());
    }

    public boolean isValidFolderName(String folderName) {
        return PathUtils.isValidFolderName(folderName, config.disallowUnsafeCharacters());
    }

    public boolean folderContainsSubfolders(ResourceType resourceType) throws IOException {
        return folderContainsSubfolders(resourceType, null);
    }

    public boolean overwritesOnUpload() {
        return config.getOverwriteOnUpload();
    }

}
