package com.ixmero.ckfinder.event;

import com.ixmero.ckfinder.config.Config;

/**
 * Published once the base config is loaded. Listeners may change the config or replace it before
 * it is stored.
 */
public class LoadConfigEvent extends Event {

    private Config config;

    public LoadConfigEvent(Object source, Config config) {
        super(source);
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * A replacement takes effect only if the publisher reads getConfig back after publishing.
     */
    public void setConfig(Config config) {
        this.config = config;
    }
}
