/*
 * Contract for obtaining a java.nio FileSystem from a configuration map; it may throw any
 * Exception.
 */
package com.ixmero.ckfinder.filesystem.provider;

import java.nio.file.FileSystem;
import java.util.Map;

public interface FileSystemProvider {
    public FileSystem getFileSystem(Map<String, Object> config) throws Exception;
}
