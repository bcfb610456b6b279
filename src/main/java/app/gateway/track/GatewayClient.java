/*
 * Process-wide client state reached through getInstance; uploader is volatile, so a value written
 * on one thread is seen on others.
 */
package app.gateway.track;

import app.gateway.upload.GatewayUploader;

/**
 * Shared client state; the uploader is assigned on the first report.
 */
public class GatewayClient {

    private static final GatewayClient INSTANCE = new GatewayClient();

    public volatile GatewayUploader uploader;

    public static GatewayClient getInstance() {
        return INSTANCE;
    }
}
