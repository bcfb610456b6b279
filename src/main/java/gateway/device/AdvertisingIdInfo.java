/*
 * Carries the advertising id returned by GatewayTracker.fetchAdvertisingId to AdvertisingIdHelper.
 */
package gateway.device;

public final class AdvertisingIdInfo {
    public final String advertisingId;

    public AdvertisingIdInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
        this.advertisingId = advertisingId;
    }
}
