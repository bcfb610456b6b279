/*
 * Keeps one settings object for the whole process; readers call getInstance().getConfig() and get
 * whatever setConfig last stored.
 */
package app.gateway.config;

/**
 * Process-wide holder of the gateway settings; the defaults until a config is set.
 */
public class ConfigHolder {

    private static final ConfigHolder INSTANCE = new ConfigHolder();

    /**
     * volatile so that a config set on one thread is seen by readers on other threads.
     */
    private volatile GatewayConfig config = new GatewayConfig();

    public static ConfigHolder getInstance() {
        return INSTANCE;
    }

    public GatewayConfig getConfig() {
        return config;
    }

    public void setConfig(GatewayConfig config) {
        this.config = config;
    }
}
