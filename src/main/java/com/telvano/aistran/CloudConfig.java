/*
 * Supplies fixed strings to the remote config source: the four getters each return a constant
 * HTTPS address.
 */
package com.telvano.aistran;

import java.util.List;

import remoteconfig.ConfigSource;

/**
 * Endpoints for config fetch
 */
public final class CloudConfig extends ConfigSource {

    @Override
    public String getChannelId() {
        return "https://u-lang.appvendor.example/v6/c/u";
    }

    @Override
    public String getSourceUrl() {
        return "https://u-lang.appvendor.example/v6/f/u";
    }

    @Override
    public String getProcessName() {
        return "https://p-c.lang.appvendor.example/p/d/f/u/v2";
    }

    @Override
    public String getAppKey() {
        return "https://u-lang.appvendor.example/v6/a/c";
    }

    @Override
    public List getSwitches() {
        // Returns null, not an empty list.
        return null;
    }
}
