/*
 * Activation parameters that keep the inherited config address and override only the upload and
 * report addresses with fixed values.
 */
package com.telvano.aistran;

import device.params.ActivationParams;

/**
 * Custom server endpoints
 */
public final class ServerConfig extends ActivationParams {

    @Override
    public String getConfigUrl() {
        return super.getConfigUrl();
    }

    @Override
    public String getUploadUrl() {
        return "https://u.appvendor.example";
    }

    @Override
    public String getReportUrl() {
        return "https://r.appvendor.example";
    }
}
