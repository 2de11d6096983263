/*
 * Holds the name, last-modified time and byte size of a file entry. Each setter returns this so
 * calls chain, e.g. new File().setName(n).setSize(s). Size is 0 and the time is null until they
 * are set.
 */
package com.ixmero.ckfinder.filesystem.node;

import java.nio.file.attribute.FileTime;

public class File extends Node {

    private FileTime lastModifiedTime;

    private long size;

    @Override
    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public FileTime getLastModifiedTime() {
        return lastModifiedTime;
    }

    public File setLastModifiedTime(FileTime lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
        return this;
    }

    public long getSize() {
        return size;
    }

    public File setSize(long size) {
        this.size = size;
        return this;
    }

}
