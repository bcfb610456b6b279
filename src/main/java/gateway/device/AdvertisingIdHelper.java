/*
 * Returns the cached advertising id. While that id is null or empty, each call starts a background
 * thread that fetches it through GatewayTracker and stores it in the static field.
 */
package gateway.device;

import app.gateway.track.GatewayTracker;

public class AdvertisingIdHelper {

    public static String advertisingId = "";
    public static String osVersion = "";

    public static String getAdvertisingId() {
        if (advertisingId == null || advertisingId.length() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdInfo advertisingIdInfo = GatewayTracker.fetchAdvertisingId(GatewayTracker.getAppContext());
                        advertisingId = advertisingIdInfo.advertisingId;
                        GatewayFlags.config.log("advertisingId is " + advertisingId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Returns at once without waiting for the thread, so the first call returns "" and only a
        // later call can see the fetched id.
        return advertisingId;
    }

}
