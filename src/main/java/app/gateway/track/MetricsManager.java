/*
 * Turns an upload outcome into a message for GatewayUploader's worker handler, so the result is
 * handled on that worker's thread and not on the network thread that reported it.
 */
package app.gateway.track;

import android.os.Message;

import app.gateway.upload.GatewayUploader;
import com.transsion.api.gateway.bean.UploadMetricsResult;

/**
 * Hands the result of a metrics upload to the uploader's worker: 306 on success, 307 on failure.
 */
public class MetricsManager {

    private static final MetricsManager INSTANCE = new MetricsManager();

    public static MetricsManager getInstance() {
        return INSTANCE;
    }

    public void onUploadResult(boolean success, UploadMetricsResult result) {
        GatewayUploader uploader = GatewayUploader.getInstance();
        // The result object travels as the message's obj for the worker to read.
        Message message = uploader.workerHandler.obtainMessage(success ? 306 : 307, result);
        uploader.workerHandler.sendMessage(message);
    }
}
