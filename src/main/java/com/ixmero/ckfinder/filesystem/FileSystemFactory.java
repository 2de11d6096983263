/*
 * Keeps a registry from provider names to FileSystemProvider objects and turns a provider name
 * plus an options map into a java.nio FileSystem. The constructor registers one provider under
 * "local". Further providers can be added with registerProvider before lookup. Since the bean is
 * request-scoped, such registrations last only for the current request.
 */
package com.ixmero.ckfinder.filesystem;

import com.ixmero.ckfinder.exception.InvalidConfigException;
import com.ixmero.ckfinder.filesystem.provider.FileSystemProvider;
import com.ixmero.ckfinder.filesystem.provider.LocalFileSystemProvider;

import java.nio.file.FileSystem;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class FileSystemFactory {

    /**
     * Backed by a HashMap, so registering a name a second time replaces the earlier provider.
     */
    protected Map<String, FileSystemProvider> registeredProviders = new HashMap<String, FileSystemProvider>();

    FileSystemFactory() {
        // Makes "local" available without any further setup.
        registerProvider("local", new LocalFileSystemProvider());
    }

    /**
     * An unregistered name throws IllegalArgumentException, and any exception from the provider
     * itself is thrown as an InvalidConfigException that keeps it as the cause.
     */
    public FileSystem getFileSystem(String providerName, Map<String, Object> env) {
        // The check sits outside the try block, so the unknown-name IllegalArgumentException
        // reaches the caller unwrapped.
        if (!this.registeredProviders.containsKey(providerName)) {
            throw new IllegalArgumentException("File system provider with name \"" + providerName + "\" is not registered.");
        }

        try {
            return this.registeredProviders.get(providerName).getFileSystem(env);
        }
        catch (Exception ex) {
            // Catching Exception wraps checked and unchecked provider failures alike.
            throw new InvalidConfigException("File system provider \"" + providerName + "\" could not create a file system.", ex);
        }
    }

    public void registerProvider(String name, FileSystemProvider provider) {
        this.registeredProviders.put(name, provider);
    }

}
