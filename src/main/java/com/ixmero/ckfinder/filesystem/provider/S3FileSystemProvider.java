/*
 * Implements the FileSystemProvider contract; getFileSystem does not read its configuration map.
 */
package com.ixmero.ckfinder.filesystem.provider;

import java.nio.file.FileSystem;
import java.util.Map;

public class S3FileSystemProvider implements FileSystemProvider {

    @Override
    public FileSystem getFileSystem(Map<String, Object> config) {
        throw new RuntimeException("Not implemented.");
    }

}
