/*
 * Stores cache entries as files on the backend configured for the private directory, rooted at
 * that directory's path. Each Cache operation maps its key through buildPath and then makes one
 * backend call. The prefix operations therefore act on whole folders. The bean is request-scoped
 * behind an interface proxy, so Spring builds a new instance, and resolves its backend again, for
 * each HTTP request. Injection points must be typed as Cache, because the proxy implements only
 * the interface.
 */
package com.ixmero.ckfinder.cache;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.filesystem.BackendFactory;
import com.ixmero.ckfinder.utils.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Implementation of the Cache interface using backend.
 */
@Component
@Scope(
        value = "request",
        proxyMode = ScopedProxyMode.INTERFACES)
public class BackendCache implements Cache {

    protected Config.PrivateDir privateDirConfig;

    protected Backend backend;

    /**
     * Creates an instance of BackendCache
     *
     * @param privateDirConfig private dir config
     * @param backendFactory backend factory
     */
    @Autowired
    public BackendCache(Config.PrivateDir privateDirConfig, BackendFactory backendFactory) {
        this.privateDirConfig = privateDirConfig;

        // The backend is chosen by the name held in the private dir config and is kept for the
        // lifetime of this request-scoped instance.
        this.backend = backendFactory.getBackend(privateDirConfig.getBackend());
    }

    private String buildPath(String path) {
        // Every key is made relative to the private dir path, so callers never address files
        // outside that root by key alone.
        return PathUtils.combinePaths(this.privateDirConfig.getPath(), path);
    }

    @Override
    public boolean has(String path) {
        return backend.hasFile(buildPath(path));
    }

    @Override
    public InputStream get(String path) {
        return backend.readFile(buildPath(path));
    }

    @Override
    public void remove(String path) {
        backend.deleteFile(buildPath(path));
    }

    @Override
    public void set(String path, InputStream data) {
        backend.writeFile(buildPath(path), data);
    }

    /**
     * Encodes the string as UTF-8 bytes and stores them through the stream overload, so both
     * overloads end in the same writeFile call.
     */
    @Override
    public void set(String path, String data) {
        set(path, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void changePrefix(String oldPrefix, String newPrefix)
    {
        // The prefix is treated as a folder, so all entries under oldPrefix move to newPrefix in a
        // single folder rename.
        backend.renameFolder(buildPath(oldPrefix), buildPath(newPrefix));
    }

    @Override
    public void removeByPrefix(String prefix)
    {
        // Deletes the folder at the prefix, which removes every entry stored beneath it in one
        // call.
        backend.deleteFolder(buildPath(prefix));
    }
}
