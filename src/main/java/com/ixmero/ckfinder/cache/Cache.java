package com.ixmero.ckfinder.cache;

import java.io.InputStream;

/**
 * Cache storing data under string paths.
 */
public interface Cache {

    /**
     * @param path path of the file to check
     * @return boolean true if data is cached under path
     */
    boolean has(String path);

    /**
     * Returns input stream of the data cached under path.
     *
     * @param path path of the file to get
     * @return InputStream
     */
    InputStream get(String path);


    /**
     * Cache data for path.
     *
     * @param path path to save data under
     * @param data stream
     */
    void set(String path, InputStream data);

    /**
     * Cache string data for path.
     *
     * @param path path to save data under
     * @param data string
     */
    void set(String path, String data);

    /**
     * Remove cached data for path.
     *
     * @param path path to remove
     */
    void remove(String path);

    /**
     * Change prefix for all paths matching oldPrefix to newPrefix.
     *
     * @param oldPrefix old prefix
     * @param newPrefix new prefix
     */
    void changePrefix(String oldPrefix, String newPrefix);

    /**
     * Remove cached data for all paths with matching prefix.
     *
     * @param prefix prefix of all paths to remove
     */
    void removeByPrefix(String prefix);

}
