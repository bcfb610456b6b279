/*
 * Stores gateway tracking events in a local database and uploads them in batches as metrics, all
 * on one background HandlerThread. Work arrives as messages on workerHandler: 302 saves a
 * GatewayTrack, 298 tries an upload, and 306 or 307 carry an UploadMetricsResult to delete the
 * uploaded rows or release them. doUpload marks a batch as uploading and sends it asynchronously
 * with UploadCallback, passing the batch's last id and create time that the 306 and 307 handlers
 * use. An upload only proceeds with a network, at least 60 seconds after the last attempt, and at
 * least one hour after the last success.
 */
package app.gateway.upload;

import app.gateway.track.GatewayTracker;
import gateway.device.AdvertisingIdHelper;
import gateway.device.GatewayFlags;
import gateway.device.NetworkUtils;
import gateway.device.PreferenceStore;
import app.gateway.track.EventDbManager;
import app.gateway.track.MetricsManager;
import app.gateway.track.UploadCallback;
import gateway.signing.RequestSigner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.transsion.api.gateway.GateWaySdk;
import com.transsion.api.gateway.bean.GatewayTrack;
import com.transsion.api.gateway.bean.MetrcsDatabaseBean;
import com.transsion.api.gateway.bean.MetricsRequestBean;
import com.transsion.api.gateway.bean.UploadMetricsResult;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.json.Tson;

import java.lang.reflect.Method;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 *  日志上报管理类
 *
 */
@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class GatewayUploader implements Handler.Callback {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile GatewayUploader sInstance;

    public Handler workerHandler;
    public EventDbManager eventDb;

    /**
     * Starting at -1 makes the first difference from the current time far above 60000, so the
     * first attempt passes the short interval check.
     */
    public long lastUploadTime = -1;

    public GatewayUploader() {
        HandlerThread thread = new HandlerThread("Gateway Worker");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        workerHandler = new Handler(thread.getLooper(), this);
        // 303 matches no switch case, so its only effect is that handleMessage creates eventDb on
        // the worker thread before any later message.
        workerHandler.sendEmptyMessage(303);

    }

    public static GatewayUploader getInstance() {
        if (sInstance == null) {
            synchronized (GatewayUploader.class) {
                if (sInstance == null) {
                    sInstance = new GatewayUploader();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // eventDb is created lazily on the worker thread, which is the only thread that touches it
        // here.
        if (eventDb == null) {
            eventDb = new EventDbManager();
        }

        try {
            // A msg.obj of the wrong type throws ClassCastException, which the catch below
            // absorbs.
            switch (msg.what) {
                // save a track to the database
                case 302:
                    GatewayTrack track = (GatewayTrack) msg.obj;
                    saveTrack(track);
                    break;

                // upload stored metrics
                case 298:
                    doUpload();
                    break;

                // upload succeeded
                case 306:
                    UploadMetricsResult result = (UploadMetricsResult) msg.obj;
                    onUploadSuccess(result);
                    break;
                // upload failed, release the pending events
                case 307:
                    UploadMetricsResult metricsResult = (UploadMetricsResult) msg.obj;
                    // Clears the uploading mark for the same id and time range, so these events
                    // can be picked up by a later upload.
                    eventDb.markUploading(metricsResult.lastDbId, metricsResult.triggerTime, false);
                    break;

            }
        } catch (RuntimeException e) {
            // Runtime failures are only printed, keeping the worker thread alive for later
            // messages.
            e.printStackTrace();
        }
        // Returning false lets Handler run its own handleMessage as well.
        return false;
    }

    public final void doUpload() {
        GatewayFlags.config.info("doUpload");
        if (!NetworkUtils.isNetworkAvailable()) {
            GatewayFlags.config.info("doUpload fail, no network ");
            return;
        }
        long nowTime = System.currentTimeMillis();
        // Math.abs also blocks an attempt when the clock has moved backwards. Example: last
        // attempt at 1,000,000 and now 1,030,000 gives 30,000 < 60,000, so it returns.
        if (Math.abs(nowTime - lastUploadTime) < 60000L) {
            GatewayFlags.config.info("doUpload fail, min upload interval 60000");
            return;
        }
        long lastSuccessTime = PreferenceStore.getInstance(GatewayTracker.getAppContext()).getLong("last_metrics_success");
        // 3600000 ms is one hour; the last success time is kept in preferences, so the wait
        // survives a restart.
        if (nowTime - lastSuccessTime < 3600000L) {
            GatewayFlags.config.info("doUpload fail, upload interval not satisfied ");
            return;
        }

        // The time is set before querying, so an empty or failed batch also starts the 60 second
        // wait.
        lastUploadTime = nowTime;
        MetrcsDatabaseBean metrcsBean;
        try {
            // Reads at most 100 events created between time 0 and now.
            metrcsBean = eventDb.database.queryEvents(MetricsDatabase.Table.EVENTS, 0L, System.currentTimeMillis(), 100);
        } catch (Exception e) {
            GatewayFlags.config.info("cleanupEvents Exception" + e);
            metrcsBean = null;
        }

        if (metrcsBean == null || metrcsBean.eventCount <= 0) {
            GatewayFlags.config.info("event count is empty");
            return;
        }
        // The batch is marked with its last id and create time, the same two values copied into
        // metricsResultBean for the success or failure handling.
        eventDb.markUploading(metrcsBean.lastDbId, metrcsBean.lastCreateTime, true);

        MetricsManager metricsManager = MetricsManager.getInstance();
        MetricsRequestBean metricsRequestBean = new MetricsRequestBean();
        HashMap<String, Object> commonTags = new HashMap<>();
        commonTags.put("brand", Build.BRAND);
        commonTags.put("model", Build.MODEL);
        // the first three digits of the SIM operator are the country code
        String simOperator = DeviceInfo.getSimOperator();
        String country;
        // The length check keeps substring from throwing on a short operator string.
        if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
            country = simOperator.substring(0, 3);
        } else {
            country = "";
        }
        commonTags.put("country", country);
        commonTags.put("app", GatewayTracker.getAppContext().getPackageName());
        commonTags.put("android_version", Build.VERSION.SDK_INT);
        commonTags.put("sdk_version", "1.0.1.3");
        String appVersion = "";
        Context context = GatewayTracker.getAppContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                appVersion = packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        commonTags.put("app_version", appVersion);
        // osVersion is a static field, so the property lookup runs again only while it remains
        // empty.
        if (TextUtils.isEmpty(AdvertisingIdHelper.osVersion)) {
            try {
                // android.os.SystemProperties is not public API, so its get(key, default) method
                // is reached by reflection; a second property is read if the first is empty.
                Method method = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class, String.class);
                AdvertisingIdHelper.osVersion = (String) method.invoke(null, "ro.tranos.version", "");
                if (TextUtils.isEmpty(AdvertisingIdHelper.osVersion)) {
                    AdvertisingIdHelper.osVersion = (String) method.invoke(null, "ro.os_product.version", "");
                }
            } catch (Exception e) {
                // the os version stays unset when the property cannot be read
            }
        }
        commonTags.put("os_version", AdvertisingIdHelper.osVersion);
        metricsRequestBean.commonTags = commonTags;
        metricsRequestBean.specificTags = metrcsBean.list;
        metricsRequestBean.collectType = "count";
        metricsRequestBean.db = "gateway_client";
        metricsRequestBean.metricsName = "request_count";
        metricsRequestBean.expireSeconds = 0;
        String metricsRequestJson = Tson.toJson(metricsRequestBean);
        GatewayFlags.config.debug(metricsRequestJson);

        UploadMetricsResult metricsResultBean = new UploadMetricsResult();
        metricsResultBean.lastDbId = metrcsBean.lastDbId;
        metricsResultBean.triggerTime = metrcsBean.lastCreateTime;
        // The JSON is posted to the SDK host's metric path, which FallbackRetryInterceptor sends
        // as a plain request; content-length is the byte length of the same JSON.
        Request request = new Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json"),
                        metricsRequestJson.getBytes()))
                .url("https://" + GateWaySdk.getHost() + "/gateway/metric/add")
                .addHeader("accept-charset", "utf-8")
                .addHeader("accept-charset", "utf-8")
                .addHeader("content-type", "application/json")
                .addHeader("content-length", String.valueOf(metricsRequestJson.getBytes().length))
                .build();
        // Signing comes after all headers are added.
        request = RequestSigner.signRequest(request);
        // The call is asynchronous; UploadCallback receives the batch's id and time for the
        // follow-up handling.
        GateWaySdk.getOkHttpClient().newCall(request).enqueue(new UploadCallback(metricsManager, metricsResultBean));
    }

    /**
     * Insert failures are logged and counted as zero rows, so the track is dropped rather than
     * retried.
     */
    public final void saveTrack(GatewayTrack track) {
        JSONObject jsonData = track.getJsonData();
        GatewayFlags.config.debug("saveTrackToDB" + jsonData.toString());
        int insertCount;
        try {
            insertCount = eventDb.database.insertEvent(MetricsDatabase.Table.EVENTS, jsonData);
        } catch (Exception e) {
            GatewayFlags.config.info("saveTrackToDB Exception" + e);
            insertCount = 0;
        }
        if (insertCount > 0){
            GatewayFlags.config.debug("handleSaveData success");
        }

    }

    /**
     * Deletes the uploaded rows up to lastDbId and triggerTime, then records the success time even
     * if the delete failed, which starts the one-hour wait before the next upload.
     */
    public final void onUploadSuccess(UploadMetricsResult metricsResultBean) {
        long lastDbId = metricsResultBean.lastDbId;
        long triggerTime = metricsResultBean.triggerTime;
        try {
            eventDb.database.deleteEvents(MetricsDatabase.Table.EVENTS, lastDbId, triggerTime);
        } catch (SQLiteException e) {
            GatewayFlags.config.info("cleanupEvents Exception" + e);
        }
        PreferenceStore.getInstance(GatewayTracker.getAppContext()).putLong("last_metrics_success",
                System.currentTimeMillis());
    }

}
