package com.ixmero.ckfinder.filesystem.provider;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.Map;

/**
 * Implements FileSystemProvider for the local disk.
 */
public class LocalFileSystemProvider implements FileSystemProvider {

    @Override
    public FileSystem getFileSystem(Map<String, Object> config) {
        return FileSystems.getFileSystem(URI.create("file:///"));
    }

}
