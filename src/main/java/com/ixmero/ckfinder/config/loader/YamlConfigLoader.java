/*
 * Reads the classpath resource named by the constructor's path as YAML and binds it onto a Config
 * with Jackson. Each loadConfig call builds a fresh mapper and reads the resource again.
 */
package com.ixmero.ckfinder.config.loader;

import com.ixmero.ckfinder.config.Config;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import org.springframework.core.io.ClassPathResource;

public class YamlConfigLoader implements ConfigLoader {

    private String path;

    public YamlConfigLoader(String path){
        this.path = path;
    }

    @Override
    public Config loadConfig() throws Exception {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // The path is resolved against the classpath, not the file system.
        ClassPathResource resource = new ClassPathResource(path);

        return mapper.readValue(resource.getInputStream(), Config.class);
    }
}
