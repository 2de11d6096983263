/*
 * Builds and caches Backend objects by name for the duration of one HTTP request. On the first
 * lookup of a name it reads that backend's configuration, asks FileSystemFactory for a file system
 * from the configured adapter and options, and wraps both with the shared Acl. Later lookups of
 * the same name within the request return that same instance.
 */
package com.ixmero.ckfinder.filesystem;

import com.ixmero.ckfinder.acl.Acl;
import com.ixmero.ckfinder.config.Config;

import java.nio.file.FileSystem;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackendFactory {

    @Autowired
    protected Config config;

    @Autowired
    protected FileSystemFactory fileSystemFactory;

    @Autowired
    protected Acl acl;

    /**
     * Because the bean is request-scoped, this cache starts empty for each HTTP request and is
     * never shared across requests.
     */
    protected Map<String, Backend> instances = new HashMap<>();

    public Backend getBackend(String backendName) {
        // A name already looked up in this request returns the cached Backend, so its file system
        // is created at most once per request.
        if (instances.containsKey(backendName)) {
            return instances.get(backendName);
        }

        Config.Backend backendConfig = config.getBackendConfig(backendName);
        // An unknown name throws before anything is cached, so a later call with the same name
        // checks the configuration again.
        if (backendConfig == null) {
            throw new IllegalArgumentException("Backend with name \"" + backendName
                    + "\" not found in configuration.");
        }

        // When the provider fails, FileSystemFactory throws and no Backend is built.
        FileSystem fileSystem = fileSystemFactory.getFileSystem(backendConfig.getAdapter(), backendConfig.getFileSystemOptions());
        Backend backend = new Backend(backendConfig, fileSystem, acl);

        // Stored only after the Backend was built, so a failure leaves no entry behind.
        instances.put(backendName, backend);

        return backend;
    }

}
