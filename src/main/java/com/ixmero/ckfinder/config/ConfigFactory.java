/*
 * Builds the configuration once at startup and gives each web request its own copy of it. The
 * constructor uses a ConfigLoader bean if the context has one, and otherwise reads "ckfinder.yml"
 * with the YAML loader. It publishes a LoadConfigEvent so listeners can adjust the result, then
 * stores that result both as baseConfig and as a read-only byte buffer. For each request,
 * getConfigForRequest deserializes a fresh Config from those bytes and publishes a
 * GetConfigForRequestEvent, so changes made for one request never reach the base or other
 * requests. The ACL list, private-directory bean and thumbnail bean are request-scoped and are
 * taken from that per-request copy.
 */
package com.ixmero.ckfinder.config;

import com.ixmero.ckfinder.acl.AclRuleList;
import com.ixmero.ckfinder.config.loader.ConfigLoader;
import com.ixmero.ckfinder.config.loader.YamlConfigLoader;
import com.ixmero.ckfinder.event.GetConfigForRequestEvent;
import com.ixmero.ckfinder.event.LoadConfigEvent;
import com.ixmero.ckfinder.exception.InvalidConfigException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.ByteBuffer;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.util.Assert;
import org.springframework.util.SerializationUtils;
import org.springframework.web.context.WebApplicationContext;

@Configuration
public class ConfigFactory {
    protected Config baseConfig;
    /**
     * Holds the bytes captured in the constructor. Every request copy is rebuilt from these bytes,
     * not from baseConfig.
     */
    protected ByteBuffer serializedBaseConfig;

    protected ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public ConfigFactory(ApplicationEventPublisher applicationEventPublisher, ApplicationContext applicationContext) {
        this.applicationEventPublisher = applicationEventPublisher;

        ConfigLoader loader;

        try {
            loader = applicationContext.getBean(ConfigLoader.class);
        } catch (NoSuchBeanDefinitionException e) {
            loader = new YamlConfigLoader("ckfinder.yml");
        }

        try {
            LoadConfigEvent loadConfigEvent = new LoadConfigEvent(this, loader.loadConfig());
            applicationEventPublisher.publishEvent(loadConfigEvent);

            // The config is read back from the event because a listener may have replaced or
            // changed the loaded one.
            baseConfig = loadConfigEvent.getConfig();

            byte[] buffer = SerializationUtils.serialize(baseConfig);
            // SerializationUtils.serialize returns null for a null object, so this turns a null
            // config into an exception, which the catch block below wraps.
            Assert.notNull(buffer, "Could not serialize CKFinder base config");

            // Made read-only so the shared bytes cannot be written through this buffer.
            serializedBaseConfig = ByteBuffer.wrap(buffer).asReadOnlyBuffer();
        } catch (Exception e) {
            // A failure stops the start, as no request could be given a config.
            throw new InvalidConfigException("Could not load CKFinder configuration", e);
        }
    }

    /**
     * The method is synchronized because all requests share one buffer whose position is moved by
     * rewind and get. Without the lock, two concurrent requests could read partial bytes.
     */
    @Bean("requestConfig")
    @Primary
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public synchronized Config getConfigForRequest(
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        // The previous call's get left the position at the end. Without rewinding, remaining()
        // would be 0 and the copy would be empty.
        serializedBaseConfig.rewind();

        byte[] buffer = new byte[serializedBaseConfig.remaining()];
        serializedBaseConfig.get(buffer, 0, buffer.length);

        // Copy configuration for the current request
        Config config = (Config) SerializationUtils.deserialize(buffer);

        GetConfigForRequestEvent getConfigForRequestEvent = new GetConfigForRequestEvent(
            this,
            config,
            request,
            response
        );

        // Listeners may change or replace the copy for this request only, so the returned value is
        // read from the event.
        applicationEventPublisher.publishEvent(getConfigForRequestEvent);

        return getConfigForRequestEvent.getConfig();
    }

    @Bean("aclRules")
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public AclRuleList getAclRules(Config config) {
        return new AclRuleList(config.getAccessControl());
    }

    @Bean
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public Config.PrivateDir getPrivateDirConfig(Config config) {
        return config.getPrivateDirConfig();
    }

    @Bean
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public Config.Thumbnails getThumbnailsConfig(Config config) {
        return config.getThumbnailsConfig();
    }

    /**
     * Not request-scoped, so this shared instance is returned unchanged. Changing it does not
     * affect request copies, because those are rebuilt from the bytes captured at startup.
     */
    @Bean("baseConfig")
    public Config getBaseConfig() {
        return baseConfig;
    }
}
