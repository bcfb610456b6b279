/*
 * Turns a finished request's analytics record into tracking events and supplies the helpers those
 * events need. reportGatewayResult sends one event with raw values through a direct tracking call.
 * It then groups sizes and latency into ranges, maps the failure text to a numeric error tag, and
 * queues a second event on the GatewayUploader's worker handler, followed by an upload request.
 * reportDetailResult sends a smaller event for each sub-request. fetchAdvertisingId reads the
 * advertising ID and the limit-ad-tracking flag over raw binder calls, and getAppContext returns
 * the static context, which must be assigned before use.
 */
package app.gateway.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;

import com.transsion.api.gateway.bean.GatewayTrack;
import com.transsion.api.gateway.bean.GatewayTrackData;
import com.transsion.athenacust.AthenaCust;

import gateway.analytics.RequestAnalyticsData;
import gateway.device.AdvertisingIdInfo;
import gateway.device.BlockingServiceConnection;
import gateway.device.GatewayFlags;
import gateway.device.NetworkUtils;
import app.gateway.upload.GatewayUploader;

import java.io.IOException;

public class GatewayTracker {
    /**
     * The lint warning for holding a Context in a static field is suppressed here; getAppContext
     * throws until something assigns this field.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Duration and latency are each computed from requestStartTime with separate clock reads, so
     * the two values can differ by a few milliseconds.
     */
    public static void reportGatewayResult(RequestAnalyticsData requestTrack) {
        Bundle bundle = new Bundle();
        bundle.putString("id", requestTrack.requestId);
        bundle.putString("result", requestTrack.result);
        bundle.putLong("request_size", requestTrack.requestSize);
        bundle.putString("origin_url", requestTrack.originUrl);
        bundle.putInt("retry_time", requestTrack.retryTime);
        bundle.putBoolean("use_gateway", requestTrack.isGateway);
        bundle.putInt("response_code", requestTrack.responseCode);
        bundle.putString("sdk_version", "1.0.1.3");
        try {
            // If computing the duration throws, the error is logged through GatewayFlags.config
            // and the first event is still sent, just without a duration entry.
            bundle.putLong("duration",
                    System.currentTimeMillis() - requestTrack.requestStartTime);
        } catch (Exception e) {
            GatewayFlags.config.logError(e);
        }
        // This first event carries the exact id, request size and duration; the grouped bundle
        // built below holds coarse ranges instead of raw numbers.
        new AthenaCust("gw_con_result", 5778).trackCommon(bundle, null).submit();
        Bundle bundleGroup = new Bundle();
        bundleGroup.putString("request_size_range",
                sizeRange(requestTrack.requestSize));
        bundleGroup.putString("response_size_range",
                sizeRange(requestTrack.responseSize));
        // The grouped bundle reports the host, with the record's extra and message fields sent as
        // origin_domain and path.
        bundleGroup.putString("domain", requestTrack.host);
        bundleGroup.putString("origin_domain", requestTrack.extra);
        bundleGroup.putString("path", requestTrack.message);
        bundleGroup.putInt("retry_time", requestTrack.retryTime);
        bundleGroup.putBoolean("use_gateway", requestTrack.isGateway);
        bundleGroup.putInt("response_code", requestTrack.responseCode);
        // The network value is 1 when NetworkUtils reports connectivity at the moment of
        // reporting, not at the moment of the request.
        bundleGroup.putInt("network", NetworkUtils.isNetworkAvailable() ? 1 : 0);
        String latencyRange;
        long latency = System.currentTimeMillis() - requestTrack.requestStartTime;
        // Each bucket excludes its upper bound: 750 ms gives "0.5-1" and exactly 1000 ms gives
        // "1-2". A negative difference caused by a clock change falls into "0-0.1".
        if (latency < 100) {
            latencyRange = "0-0.1";
        } else if (latency < 500) {
            latencyRange = "0.1-0.5";
        } else if (latency < 1000) {
            latencyRange = "0.5-1";
        } else if (latency < 2000) {
            latencyRange = "1-2";
        } else if (latency < 5000) {
            latencyRange = "2-5";
        } else if (latency < 10000) {
            latencyRange = "5-10";
        } else if (latency < 20000) {
            latencyRange = "10-20";
        } else if (latency < 30000) {
            latencyRange = "20-30";
        } else if (latency < 60000) {
            latencyRange = "30-60";
        } else {
            latencyRange = ">60";
        }
        bundleGroup.putString("latency_range", latencyRange);
        // The tag starts as the unrecognized value, so a null or empty result reports 1011 without
        // entering the checks.
        String errorTag = "1011";
        String customErrorMessage = requestTrack.result;
        if (!TextUtils.isEmpty(customErrorMessage)) {
            // The checks run in order and the first match wins, so a message that contains both
            // "Read timed out" and "SocketTimeoutException" is tagged 1003. Only the success check
            // is an exact, case-insensitive comparison; the rest are case-sensitive substring
            // tests.
            if (customErrorMessage.equalsIgnoreCase("success")) {
                errorTag = "1000"; // Success
            } else if (customErrorMessage.contains("Unable to resolve host")) {
                errorTag = "1001"; // Domain resolution failed
            } else if (customErrorMessage.contains("SSL handshake timed out")) {
                errorTag = "1002"; // SSL handshake timeout
            } else if (customErrorMessage.contains("Read timed out")) {
                errorTag = "1003"; // Read timeout
            } else if (customErrorMessage.contains("fail to connect")) {
                errorTag = "1004"; // Connection failed
            } else if (customErrorMessage.contains("Connection reset")) {
                errorTag = "1005"; // Connection reset
            } else if (customErrorMessage.contains("SSL handshake aborted")) {
                errorTag = "1006"; // SSL handshake aborted
            } else if (customErrorMessage.contains("Software caused connection abort")) {
                errorTag = "1007"; // Software caused connection abort
            } else if (customErrorMessage.contains("Connection closed by peer")) {
                errorTag = "1008"; // Connection closed by peer
            } else if (customErrorMessage.contains("Trust anchor for")) {
                errorTag = "1009"; // Trust anchor not found
            } else if (customErrorMessage.contains("SocketTimeoutException")) {
                errorTag = "1010"; // SocketTimeoutException
            } else {
                errorTag = "1011"; // Unrecognized error
            }
        }
        bundleGroup.putString("error_type", errorTag);
        // The event name is a non-empty literal, so the isEmpty check below always passes.
        GatewayClient client = GatewayClient.getInstance();
        String eventName = "gw_con_result";
        long tid = 5778L;
        GatewayTrackData data = new GatewayTrackData();
        data.add("maps", bundleGroup);
        if (!TextUtils.isEmpty(eventName)) {
            // Lazily stores the uploader singleton on the shared GatewayClient instance, so later
            // reports reuse it.
            if (client.uploader == null) {
                client.uploader = GatewayUploader.getInstance();
            }
            GatewayUploader uploader = client.uploader;
            GatewayTrack track = new GatewayTrack();
            track.setEventName(eventName);
            track.setJson(data.getJsonObject());
            track.setTid(tid);
            // Hand the track event to the uploader's handler
            Message message = uploader.workerHandler.obtainMessage();
            message.what = 302;
            message.obj = track;
            // Both messages go to the same handler in this order, so the track event is queued
            // ahead of the upload request.
            uploader.workerHandler.sendMessage(message);
            // then ask for an upload; doUpload's own gates decide whether it runs
            uploader.workerHandler.sendEmptyMessage(298);
        }
    }

    /**
     * Maps a byte count to a label, with each upper bound excluded: 1023 gives "0-1k", 1024 gives
     * "1-10k", and 614,400 gives "0.5-1Mb". Zero or negative sizes give an empty string, so
     * unknown sizes are reported blank.
     */
    public static String sizeRange(long size) {
        String sizeRange;
        if (size <= 0) {
            sizeRange = "";
        } else if (size < 1024) {
            sizeRange = "0-1k";
        } else if (size < 10 * 1024) {
            sizeRange = "1-10k";
        } else if (size < 100 * 1024) {
            sizeRange = "10-100k";
        } else if (size < 512 * 1024) {
            sizeRange = "100-512k";
        } else if (size < 1024 * 1024) {
            sizeRange = "0.5-1Mb";
        } else {
            sizeRange = ">1Mb";
        }
        return sizeRange;
    }

    /**
     * Sends one event per sub-request, timed from subRequestStartTime rather than the overall
     * start. It goes only through the direct tracking call, not through the uploader queue.
     */
    public static void reportDetailResult(RequestAnalyticsData requestTrack) {
        Bundle bundle = new Bundle();
        bundle.putString("sub_id", requestTrack.requestSubId);
        bundle.putBoolean("is_ipconnect", requestTrack.isIpConnect);
        bundle.putString("id", requestTrack.requestId);
        bundle.putString("sdk_version", "1.0.1.3");
        bundle.putString("result", requestTrack.result);
        try {
            bundle.putLong("duration",
                    System.currentTimeMillis() - requestTrack.subRequestStartTime);
        } catch (Exception e) {
            GatewayFlags.config.logError(e);
        }
        new AthenaCust("gw_con_detail_result", 5778).trackCommon(bundle, null).submit();
    }

    /**
     * Throws if the package checked below is not installed, if binding fails, or if either remote
     * call reports an exception; otherwise the caller gets an AdvertisingIdInfo holding both
     * values.
     */
    public static AdvertisingIdInfo fetchAdvertisingId(Context context) throws Exception {
        AdvertisingIdInfo advertisingIdInfo;
        // The binder transactions below are synchronous, so a call from the main thread is refused
        // up front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        PackageManager pm = context.getPackageManager();
        // Used only for its side effect: getPackageInfo throws NameNotFoundException when this
        // package is absent, which ends the method before any bind is attempted.
        pm.getPackageInfo("com.android.vending", 0);

        BlockingServiceConnection connection = new BlockingServiceConnection();
        Intent intent = new Intent(
                "com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // When bindService returns false, no connection was made, so there is nothing to unbind
        // and an IOException is thrown instead.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // The binder taken from the connection is used for both transactions before the
                // outer finally block unbinds.
                IBinder adBinder = connection.takeBinder();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String id;
                try {
                    data.writeInterfaceToken(
                            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    adBinder.transact(1, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply, so
                    // the id is read only from a successful reply.
                    reply.readException();
                    id = reply.readString();
                } finally {
                    // Parcels come from a shared pool, so each pair is recycled in a finally block
                    // even when the transaction or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                Parcel data1 = Parcel.obtain();
                Parcel reply1 = Parcel.obtain();
                boolean limitAdTrackingEnabled;
                try {
                    data1.writeInterfaceToken(
                            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    data1.writeInt(1);
                    adBinder.transact(2, data1, reply1, 0);
                    reply1.readException();
                    // Any nonzero int in the reply means limit-ad-tracking is on.
                    limitAdTrackingEnabled = 0 != reply1.readInt();
                } finally {
                    reply1.recycle();
                    data1.recycle();
                }

                advertisingIdInfo = new AdvertisingIdInfo(id, limitAdTrackingEnabled);
            } finally {
                // Unbinding in the finally block releases the connection whether the binder calls
                // succeed or throw.
                context.unbindService(connection);
            }
        } else {
            throw new IOException("Google Play connection failed");
        }
        return advertisingIdInfo;
    }

    public static Context getAppContext() {
        if (appContext != null) {
            return appContext;
        } else {
            // Fails fast with a NullPointerException when appContext was never assigned, rather
            // than returning null to the caller.
            throw new NullPointerException("u should init first");
        }
    }
}
