package app.gateway.config;

import java.util.List;

/**
 * Plain holder for remote settings. Fields left unset stay false, 0 or null, and applyRemoteConfig
 * copies those values as they stand.
 */
public class RemoteConfig {
    public boolean useGateway; // Whether to enable gateway connection
    public boolean activateGatewayDns; // Whether gateway DNS is enabled
    public boolean activateTracking; // Whether tracking is enabled
    public boolean retryWithOriginHost; // Whether to retry with the origin host
    public int maxRetryTime; // Max retry count
    /**
     * Not read by GatewayConfig.Builder.applyRemoteConfig.
     */
    public int ttlMin;
    public int connectTimeout; // Gateway connect timeout
    public int readTimout; // Gateway read timeout
    public int writeTimout; // Gateway write timeout
    public int requestTimeout; // Request timeout
    /**
     * Not read by applyRemoteConfig; the host list in GatewayConfig is left as it was.
     */
    public List<String> useGatewayUrlList;
    public long refreshInterval; // Refresh interval

    @Override
    public String toString() {
        return "RemoteConfig{" +
                "useGateway=" + useGateway +
                ", activateGatewayDns=" + activateGatewayDns +
                ", activateTracking=" + activateTracking +
                ", retryWithOriginHost=" + retryWithOriginHost +
                ", maxRetryTime=" + maxRetryTime +
                ", ttlMin=" + ttlMin +
                ", connectTimeout=" + connectTimeout +
                ", readTimout=" + readTimout +
                ", writeTimout=" + writeTimout +
                ", requestTimeout=" + requestTimeout +
                ", useGatewayUrlList=" + useGatewayUrlList +
                ", refreshInterval=" + refreshInterval +
                '}';
    }
}
