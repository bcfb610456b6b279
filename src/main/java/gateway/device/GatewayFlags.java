/*
 * The static initializer builds one shared GatewayConfig when the class loads. isAllowedHost reads
 * the live config from ConfigHolder on every call, so changes to the allow-list apply without
 * reloading the class.
 */
package gateway.device;

import app.gateway.config.ConfigHolder;

import java.util.List;

// process wide gateway log config and host allow-list check
public class GatewayFlags {


    public static GatewayConfig config;
    static {
        GatewayConfig.Builder builder = new GatewayConfig.Builder();
        String serviceName = "gateway_sdk";
        // When GatewayConfig.isAvailable reports the gateway_sdk service, the config runs as a
        // local gateway with an empty service name; otherwise it names that service. Debug,
        // logging and tracing all start off.
        boolean islocal = GatewayConfig.isAvailable(serviceName);
        if(islocal) {
            builder.serviceName = "";
            builder.localGateWay = true;
        }else{
            builder.serviceName = serviceName;
            builder.localGateWay = false;
        }

        builder.debug = false;
        builder.logEnabled = false;
        builder.traceEnabled = false;
        config = new GatewayConfig(builder);
    }

    /**
     * Returns true only when useGateway is on and the allow-list contains the host by exact,
     * case-sensitive String equality; a null or empty list denies every host.
     */
    public static boolean isAllowedHost(String host) {
        if (!ConfigHolder.getInstance().getConfig().useGateway) {
            return false;
        }
        List<String> allowedHosts = ConfigHolder.getInstance().getConfig().useGatewayHostList;
        if(allowedHosts == null || allowedHosts.isEmpty()){
            return false;
        }else{
            return allowedHosts.contains(host);
        }
    }
}
