/*
 * Holds the gateway's tuning values: on/off switches for gateway use, DNS, tracking and
 * origin-host retry, a retry limit, four timeouts in milliseconds, a refresh interval and a list
 * of host names. Values are built through the nested Builder, which starts from hard-coded
 * defaults or from an existing config, and which a RemoteConfig can then overwrite before the
 * builder is passed to the constructor. The config copies every scalar field out of the builder,
 * but it takes the host list by reference, so the config and any builder made from it share one
 * list object.
 */
package app.gateway.config;

import java.util.ArrayList;
import java.util.List;

public class GatewayConfig {

    // Whether gateway DNS is enabled
    public final boolean activateGatewayDns;

    // Whether to use gateway connection
    public final boolean useGateway;

    // Whether tracking is enabled
    public final boolean activateTracking;

    // Whether to retry with the origin host
    public final boolean retryWithOriginHost;

    // Maximum retries
    public final int maxRetryTime;

    // Gateway connect timeout (ms)
    public final int connectTimeout;

    // Gateway read timeout (ms)
    public final int readTimeout;

    // Gateway write timeout (ms)
    public final int writeTimeout;

    // Request timeout (ms)
    public final int requestTimeout;

    // Hosts that use the gateway
    public List<String> useGatewayHostList;

    // Refresh interval (ms)
    public final long refreshInterval;

    // Default config
    public GatewayConfig() {
        // The no-argument form gives exactly the Builder defaults, so a default config has gateway
        // DNS and tracking on but the gateway connection itself off.
        this(new Builder());
    }

    /**
     * Copies each builder field once, so later changes to the builder's scalar fields do not reach
     * this config; the host list is the same object the builder holds, so adding to or removing
     * from either list is seen by both.
     */
    public GatewayConfig(Builder builder) {
        this.activateGatewayDns = builder.activateGatewayDns;
        this.useGateway = builder.useGateway;
        this.activateTracking = builder.activateTracking;
        this.retryWithOriginHost = builder.retryWithOriginHost;
        this.maxRetryTime = builder.maxRetryTime;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.writeTimeout = builder.writeTimeout;
        this.requestTimeout = builder.requestTimeout;
        this.useGatewayHostList = builder.useGatewayHostList;
        this.refreshInterval = builder.refreshInterval;
    }

    /**
     * A mutable staging area with public fields: callers may set fields directly or chain
     * applyRemoteConfig, and nothing is validated before the GatewayConfig constructor reads them.
     */
    public static final class Builder {

        public boolean activateGatewayDns;
        public boolean useGateway;
        public boolean activateTracking;
        public boolean retryWithOriginHost;
        public int maxRetryTime;
        public int connectTimeout;
        public int readTimeout;
        public int writeTimeout;
        public int requestTimeout;
        public long refreshInterval;
        public List<String> useGatewayHostList;

        /**
         * The defaults are three retries, 20,000 ms each for connect, read and write, and 80,000
         * ms for the request timeout; the refresh interval is 12*60*60*1000L, which is 43,200,000
         * ms, or 12 hours.
         */
        public Builder() {

            // Gateway DNS enabled
            activateGatewayDns = true;

            // Whether to use gateway connection
            useGateway = false;

            // Tracking enabled
            activateTracking = true;

            // Retry with origin host disabled
            retryWithOriginHost = false;

            // Maximum retries
            maxRetryTime = 3;

            // Gateway connect timeout (ms)
            connectTimeout = 20 * 1000;

            // Gateway read timeout (ms)
            readTimeout = 20 * 1000;

            // Gateway write timeout (ms)
            writeTimeout = 20 * 1000;

            // Request timeout (ms)
            requestTimeout = 80 * 1000;

            // Refresh interval (ms)
            refreshInterval = 12 * 60 * 60 * 1000L;

            // Initialize useGatewayHostList with default hosts
            useGatewayHostList = new ArrayList<>();
            // The built-in host list has fourteen entries, and each call to this constructor
            // allocates a fresh ArrayList, so two default builders never share a list.
            useGatewayHostList.add("mi-test.alpha.example");
            useGatewayHostList.add("test-gateway.alpha.example");
            useGatewayHostList.add("mi-pre.alpha.example");
            useGatewayHostList.add("pre-gateway.alpha.example");
            useGatewayHostList.add("paytrigger.alpha.example");
            useGatewayHostList.add("gateway.alpha.example");
            useGatewayHostList.add("tapi.beta.example");
            useGatewayHostList.add("sapi.beta.example");
            useGatewayHostList.add("app-reader.gamma.example");
            useGatewayHostList.add("devapp-reader.gamma.example");
            useGatewayHostList.add("preapp-reader.gamma.example");
            useGatewayHostList.add("devcreator.delta.example");
            useGatewayHostList.add("precreator.delta.example");
            useGatewayHostList.add("creator.delta.example");
        }

        // Copy constructor for existing config
        public Builder(GatewayConfig config) {
            // Starts from an existing config so a caller can change a few values and build again.
            // The host list is taken as the same reference, not copied, so editing this builder's
            // list also changes the source config's list.
            activateGatewayDns = config.activateGatewayDns;
            useGateway = config.useGateway;
            activateTracking = config.activateTracking;
            retryWithOriginHost = config.retryWithOriginHost;
            maxRetryTime = config.maxRetryTime;
            connectTimeout = config.connectTimeout;
            readTimeout = config.readTimeout;
            writeTimeout = config.writeTimeout;
            requestTimeout = config.requestTimeout;
            useGatewayHostList = config.useGatewayHostList;
            refreshInterval = config.refreshInterval;
        }

        // Apply remote config
        public Builder applyRemoteConfig(RemoteConfig remoteConfig) {
            // Overwrites the ten scalar fields from the remote values, including the switch for
            // gateway use, and returns this builder for chaining. The host list is left as it was,
            // and this method does not read RemoteConfig's ttlMin or useGatewayUrlList, so it
            // never changes which hosts are listed.
            this.activateGatewayDns = remoteConfig.activateGatewayDns;
            this.useGateway = remoteConfig.useGateway;
            this.activateTracking = remoteConfig.activateTracking;
            this.retryWithOriginHost = remoteConfig.retryWithOriginHost;
            this.maxRetryTime = remoteConfig.maxRetryTime;
            this.connectTimeout = remoteConfig.connectTimeout;
            // The remote fields are spelled readTimout and writeTimout, so renaming them in
            // RemoteConfig means changing these two lines as well.
            this.readTimeout = remoteConfig.readTimout;
            this.writeTimeout = remoteConfig.writeTimout;
            this.requestTimeout = remoteConfig.requestTimeout;
            this.refreshInterval = remoteConfig.refreshInterval;
            return this;
        }
    }

    @Override
    public String toString() {
        // Prints every field, including the host list; the read and write timeouts appear under
        // the labels readTimout and writeTimout, which match RemoteConfig's spelling rather than
        // this class's field names.
        return "GatewayConfig{" +
                "activateGatewayDns=" + activateGatewayDns +
                ", useGateway=" + useGateway +
                ", activateTracking=" + activateTracking +
                ", retryWithOriginHost=" + retryWithOriginHost +
                ", maxRetryTime=" + maxRetryTime +
                ", connectTimeout=" + connectTimeout +
                ", readTimout=" + readTimeout +
                ", writeTimout=" + writeTimeout +
                ", requestTimeout=" + requestTimeout +
                ", refreshInterval=" + refreshInterval +
                ", useGatewayHostList=" + useGatewayHostList +
                '}';
    }
}
