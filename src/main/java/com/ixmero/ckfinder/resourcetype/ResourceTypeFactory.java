/*
 * Builds ResourceType objects from configuration, pairing each with the backend named in its
 * config. The factory is request-scoped behind a class proxy, so one factory and its cache exist
 * per HTTP request. A name resolved twice in the same request returns the same instance.
 */
package com.ixmero.ckfinder.resourcetype;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.filesystem.BackendFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ResourceTypeFactory {

    @Autowired
    protected Config config;

    @Autowired
    protected BackendFactory backendFactory;

    /**
     * Cache keyed by resource type name. An entry is added only after a successful lookup, so
     * unknown names are not cached and fail again on every call.
     */
    protected Map<String, ResourceType> instances = new HashMap<>();

    public ResourceType getResourceType (String resourceTypeName) {
        if (instances.containsKey(resourceTypeName)) {
            return instances.get(resourceTypeName);
        }

        Config.ResourceType resourceTypeConfig = config.getResourceTypeConfig(resourceTypeName);

        if (resourceTypeConfig == null) {
            // Unknown names fail here with an exception instead of returning null.
            throw new IllegalArgumentException("Resource type with name \"" + resourceTypeName + "\" not found in configuration.");
        }

        ResourceType resourceType = new ResourceType(resourceTypeConfig, backendFactory.getBackend(resourceTypeConfig.getBackendName()));

        instances.put(resourceTypeName, resourceType);

        return resourceType;
    }

}
