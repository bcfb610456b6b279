/*
 * Reports whether the active network is connected, using the ConnectivityManager of
 * GatewayTracker's application context.
 */
package gateway.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.gateway.track.GatewayTracker;

public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;
        ConnectivityManager cm =
                (ConnectivityManager) GatewayTracker.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, in which case the
        // result stays false.
        if (info != null) {
            isNetworkAvailable = info.isConnected();
        }
        return isNetworkAvailable;
    }

}
