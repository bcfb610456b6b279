/*
 * Mutable record of one host's name and whether it was reached by direct IP connect or through the
 * gateway.
 */
package gateway.analytics;

public class HostStatus {

    public String host;
    public boolean ipConnected;
    public boolean isGateway;

    public HostStatus(String host, boolean ipConnected, boolean isGateway) {
        this.host = host;
        this.ipConnected = ipConnected;
        this.isGateway = isGateway;
    }

}
