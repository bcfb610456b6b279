/*
 * OkHttp callback for one metrics upload; it keeps the batch's UploadMetricsResult and passes it
 * to MetricsManager together with a boolean outcome.
 */
package app.gateway.track;

import com.transsion.api.gateway.bean.UploadMetricsResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reports a metrics upload: a 2xx answer is a success, any other answer or a failure is not.
 */
public class UploadCallback implements Callback {

    private final MetricsManager metricsManager;
    private final UploadMetricsResult result;

    public UploadCallback(MetricsManager metricsManager, UploadMetricsResult result) {
        this.metricsManager = metricsManager;
        this.result = result;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        metricsManager.onUploadResult(false, result);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The body is never read, so try-with-resources closes the response to release its
        // connection. isSuccessful is true only for codes 200 to 299, so a 500 is reported as
        // false.
        try (Response answer = response) {
            metricsManager.onUploadResult(answer.isSuccessful(), result);
        }
    }
}
