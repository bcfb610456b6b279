/*
 * Robolectric tests for the device helpers: reading the advertising ID through a bound service,
 * detecting the network from the active network, and checking that trace lines reach the log file
 * only when traceEnabled is on. Setup comes from GatewayTestSupport, which starts with no active
 * network.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.gateway.track.GatewayTracker;
import gateway.device.AdvertisingIdHelper;
import gateway.device.GatewayConfig;
import gateway.device.GatewayFlags;
import gateway.device.NetworkUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends GatewayTestSupport {

    @Test
    public void advertisingIdIsReadThroughTheIdentifierService() throws Exception {
        AdIdServiceStandIn service = new AdIdServiceStandIn();
        // Robolectric binds this intent to the given Binder, so the SDK's bindService receives
        // that object in onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        // Run on a worker thread, the fetch fails with NameNotFoundException while
        // com.android.vending is not installed. Future.get wraps that exception in an
        // ExecutionException.
        ExecutionException absent = assertThrows(ExecutionException.class, () -> Executors.newSingleThreadExecutor()
                .submit(() -> GatewayTracker.fetchAdvertisingId(app)).get());
        assertTrue(absent.getCause() instanceof PackageManager.NameNotFoundException);

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // With the package installed, calling the fetch directly on the test thread throws
        // IllegalStateException instead.
        assertThrows(IllegalStateException.class, () -> GatewayTracker.fetchAdvertisingId(app));

        // getAdvertisingId returns the stored field at once without waiting. The service's id
        // appears only after the main looper runs the bind callback.
        AdvertisingIdHelper.advertisingId = "";
        assertEquals("", AdvertisingIdHelper.getAdvertisingId());
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle(); // delivers onServiceConnected
            return service.id.equals(AdvertisingIdHelper.getAdvertisingId());
        });
    }

    @Test
    public void networkIsAvailableOnlyWithAConnectedActiveNetwork() {
        // GatewayTestSupport cleared the active network, so this starts as false.
        assertFalse(NetworkUtils.isNetworkAvailable());
        setNetwork(connected);
        assertTrue(NetworkUtils.isNetworkAvailable());
    }

    @Test
    public void traceReachesItsFileOnlyWhenOn() throws Exception {
        // The static config is saved here and restored in finally, so the tracing config does not
        // leak into later tests.
        GatewayConfig off = GatewayFlags.config;
        File file = new File(app.getFilesDir(), GatewayConfig.LOG_FILE);
        try {
            off.log("not traced");
            GatewayConfig.Builder builder = new GatewayConfig.Builder();
            builder.traceEnabled = true;
            GatewayFlags.config = new GatewayConfig(builder);
            GatewayFlags.config.info("traced line");
            // Lines are written on a background executor, so the test polls first for the file and
            // then for its contents.
            await(file::exists);
            await(() -> new String(Files.readAllBytes(file.toPath())).contains("traced line\n"));
            // This line was logged while trace was off, so it must be absent from the file.
            assertFalse(new String(Files.readAllBytes(file.toPath())).contains("not traced"));
        } finally {
            GatewayFlags.config = off;
        }
    }
}
