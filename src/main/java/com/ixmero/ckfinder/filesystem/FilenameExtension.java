package com.ixmero.ckfinder.filesystem;

/**
 * Holds constants for file name extensions rather than declaring behaviour.
 */
public interface FilenameExtension {
    /**
     * A replacement used for a file name that has no extension.
     */
    String NONE = "no_ext";
}
