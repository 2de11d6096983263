package com.ixmero.ckfinder.config.loader;

import com.ixmero.ckfinder.config.Config;

/**
 * Uses to load CKFinder {@link Config}.
 */
public interface ConfigLoader {
    /**
     * Implementations may throw any checked exception, so callers must handle a failed load
     * themselves.
     */
    Config loadConfig() throws Exception;
}
