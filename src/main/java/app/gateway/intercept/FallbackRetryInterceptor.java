/*
 * Measures each OkHttp request for analytics and, for gateway requests, tries a list of hosts in
 * turn until one answers successfully. The interceptor fills a RequestAnalyticsData from the
 * original request, then either sends the request unchanged or rewrites it for each HostStatus
 * from GateWaySdk.getRetryLogic() through buildRequest. Each gateway attempt is reported through
 * detailData to GatewayTracker.reportDetailResult, while analyticsData carries the whole call's
 * outcome to reportGatewayResult. recordResponse copies the status code, success marker and body
 * size into either record. FallbackFlag.ipConnectFlag is set to the chosen host's ipConnected
 * value before each attempt.
 */
package app.gateway.intercept;

import app.gateway.track.GatewayTracker;
import gateway.device.GatewayFlags;
import app.gateway.config.ConfigHolder;
import app.gateway.config.GatewayConfig;
import gateway.analytics.HostStatus;
import gateway.analytics.RequestAnalyticsData;
import gateway.signing.RequestSigner;
import app.gateway.fallback.FallbackFlag;

import android.text.TextUtils;

import com.transsion.api.gateway.GateWaySdk;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * describe 熔断重定向 拦截器
 *
 */
public class FallbackRetryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Local to each call, so concurrent calls through a shared client log their own times.
        long requestStartTime = System.currentTimeMillis();

        GatewayFlags.config.debug(" request 开始时间：" + requestStartTime);
        // Describes the whole call; the gateway branch below also creates a separate per-attempt
        // record.
        RequestAnalyticsData analyticsData = new RequestAnalyticsData();
        Request request = chain.request();
        if (request != null && !TextUtils.isEmpty(request.url().toString())) {
            // 获取请求url 的 host
            analyticsData.host = request.url().host();
            // 获取请求url
            analyticsData.originUrl = request.url().toString();
            // extra keeps the original host name, which buildRequest later uses to restore the URL
            // host or to fill the Host header.
            analyticsData.extra = request.url().host();
            // Only the path is kept here, without the query string.
            analyticsData.message = request.url().uri().getPath();
            // 获取报文大小实际报文大小
            RequestBody requestBody = request.body();
            if (requestBody == null) {
                // With no body, the byte length of the URL stands in for the request size.
                analyticsData.requestSize = request.url().toString().getBytes().length;
            } else {
                long length = 0;
                try {
                    length = requestBody.contentLength();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // contentLength gives -1 when the length is unknown and 0 for an empty body; both
                // fall back to the URL's byte length.
                if (length > 0) {
                    analyticsData.requestSize = length;
                } else {
                    analyticsData.requestSize = request.url().toString().getBytes().length;
                }
            }
        }

        // Requests to hosts that are not allowed, and these fixed paths, go out once without host
        // fallback; the excluded paths include the config fetch and the metric upload that
        // GatewayUploader posts.
        if (!GatewayFlags.isAllowedHost(analyticsData.host) ||
                (TextUtils.isEmpty(analyticsData.originUrl)
                        || analyticsData.originUrl.contains("/gateway/sdk/config?app=")
                        || analyticsData.originUrl.contains("/ahaGames/page/contentList")
                        || analyticsData.originUrl.contains("/ahaGames/home/data")
                        || analyticsData.originUrl.contains("/gateway/metric/add"))) {
            GatewayFlags.config.debug(" 普通请求：" + requestStartTime);
            analyticsData.isGateway = false;
            analyticsData.retryTime = 0;
            Response response = null;
            try {
                response = chain.proceed(chain.request());
            } catch (IOException e) {
                GatewayFlags.config.info(e);
                analyticsData.result = e.toString();
                // The failure is reported before rethrowing, so the caller still receives the
                // original exception.
                GatewayTracker.reportGatewayResult(analyticsData);
                GatewayFlags.config.debug("普通请求失败 request 耗时：" + (System.currentTimeMillis() - requestStartTime));
                throw e;
            }
            recordResponse(response, analyticsData);
            GatewayTracker.reportGatewayResult(analyticsData);
            GatewayFlags.config.debug(" 普通请求成功 request 耗时：" + (System.currentTimeMillis() - requestStartTime));
            return response;
        } else {
            analyticsData.isGateway = true;
            GatewayFlags.config.debug(" 网关请求：" + requestStartTime);
            // The list order is the order of attempts; index 0 is the first host tried.
            List<HostStatus> hostStatusList = GateWaySdk.getRetryLogic();
            // 最大重试次数
            int maxRetryTime = ConfigHolder.getInstance().getConfig().maxRetryTime;
            int retryCount = 0;
            // 重试是需要的重新初始化
            RequestAnalyticsData detailData = new RequestAnalyticsData(analyticsData.requestStartTime, analyticsData.requestId);
            // 默认域名
            Request newRequest = buildRequest(chain, hostStatusList.get(0), analyticsData);
            // From here the call-level record holds the first attempt's host rather than the
            // originally requested one; later attempts update only detailData.host.
            analyticsData.host = newRequest.url().host();
            detailData.host = newRequest.url().host();
            Response response = null;
            FallbackFlag.ipConnectFlag.set(hostStatusList.get(0).ipConnected);
            detailData.isIpConnect = hostStatusList.get(0).ipConnected;
            GatewayConfig config = ConfigHolder.getInstance().getConfig();
            try {
                // These timeouts come from the gateway config and apply only to this attempt.
                response = chain.withConnectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                        .withReadTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                        .withWriteTimeout(config.writeTimeout, TimeUnit.MILLISECONDS).proceed(newRequest);
            } catch (IOException e) {
                // 网络错误 失败上报一次
                GatewayFlags.config.info("request fail, reason:" + e);
                detailData.result = e.toString();
                analyticsData.result = e.toString();
                GatewayTracker.reportDetailResult(detailData);
                // The per-attempt record is reset after each report so the next attempt fills it
                // anew.
                detailData.reset();
                // With a single host there is nothing to fall back to; otherwise response stays
                // null and the loop moves to the next host.
                if (hostStatusList.size() == 1) {
                    throw e;
                }
            }
            while (true) {
                boolean success = response != null && response.isSuccessful();
                // Stops on success, after more than maxRetryTime retries, or at the last host; a
                // non-successful HTTP response is returned as it is. Example: 3 hosts and
                // maxRetryTime 5 stop when retryCount reaches 2, the last index.
                if (success || (retryCount > maxRetryTime) || (retryCount >= hostStatusList.size() - 1)) {
                    recordResponse(response, analyticsData);
                    recordResponse(response, detailData);
                    GatewayTracker.reportDetailResult(detailData);
                    GatewayTracker.reportGatewayResult(analyticsData);
                    //请求成功  耗时 xx     网关成功 消耗重试次数 xx
                    GatewayFlags.config.debug(" 网关请求成功 耗时：" + (System.currentTimeMillis() - requestStartTime) + "网关成功重试次数" + retryCount);
                    return response;
                }
                // The failed response is closed to release its connection before the next attempt;
                // errors while closing are ignored.
                if (response != null) {
                    try {
                        //关闭上次失败response
                        GatewayFlags.config.info("response error" + response.toString());
                        response.close();
                    } catch (Exception ignored) {
                    }
                }
                // 重新构造新的request 请求
                retryCount++;
                // retryCount is the index of the host used for this attempt.
                newRequest = buildRequest(chain, hostStatusList.get(retryCount), analyticsData);

                // retryTime counts the attempts after the first.
                analyticsData.retryTime = retryCount;
                detailData.retryTime = retryCount;
                detailData.host = newRequest.url().host();
                detailData.isIpConnect = hostStatusList.get(retryCount).ipConnected;
                FallbackFlag.ipConnectFlag.set(hostStatusList.get(retryCount).ipConnected);
                try {
                    response = chain.withConnectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                            .withReadTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                            .withWriteTimeout(config.writeTimeout, TimeUnit.MILLISECONDS).proceed(newRequest);
                } catch (IOException e) {
                    GatewayFlags.config.debug("网关重试请求失败  ");
                    GatewayFlags.config.debug("重试次数: " + retryCount + "失败原因" + e.toString() + "耗时" + (System.currentTimeMillis() - requestStartTime));
                    detailData.result = e.toString();
                    GatewayTracker.reportDetailResult(detailData);
                    // Example: maxRetryTime 2 with 4 hosts gives retryCount 2, where 2 < 2 is
                    // false, so the call-level failure is reported and the exception rethrown.
                    boolean allowRetry = retryCount < maxRetryTime && retryCount < hostStatusList.size() - 1;
                    if (allowRetry) {
                        detailData.reset();
                    } else {
                        GatewayFlags.config.debug("网关请求失败 重试次数: " + retryCount + "失败原因" + e.toString());
                        analyticsData.result = e.toString();
                        GatewayTracker.reportGatewayResult(analyticsData);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Returns the chain's request unchanged when the entry is null or has no host; otherwise the
     * URL host becomes status.host. For a gateway entry the original host from extra is put back
     * into the URL, so only the headers are rebuilt. For a non-gateway entry the URL keeps
     * status.host, a Host header "original:443" is added, and the request is signed by
     * RequestSigner. Example: entry host X, original host H, not gateway, gives URL host X with
     * the header Host: H:443.
     */
    public final Request buildRequest(Chain chain, HostStatus status, RequestAnalyticsData analyticsData) {
        Request request = chain.request();
        if (status == null) {
            return request;
        }
        if (TextUtils.isEmpty(status.host)) {
            return request;
        }
        HttpUrl newHttpUrl = request.url().newBuilder().host(status.host).build();
        // 是限定host 请求的时候
        if (status.isGateway && !TextUtils.isEmpty(analyticsData.extra)) {
            newHttpUrl = newHttpUrl.newBuilder().host(analyticsData.extra).build();
        }
        // The entry's ipConnected value is recorded even when the URL host ends up unchanged.
        analyticsData.isIpConnect = status.ipConnected;
        request = request.newBuilder().url(newHttpUrl).build();
        Request.Builder requestBuilder = request.newBuilder();

        if (!status.isGateway && !TextUtils.isEmpty(analyticsData.extra)) {
            requestBuilder.addHeader("Host", (analyticsData.extra + ":443"));
            request = requestBuilder.build();
            return RequestSigner.signRequest(request);
        }

        request = requestBuilder.build();
        return request;
    }


    /**
     * A null response leaves the record untouched. The status code is always copied, while
     * "success" and the size are written only for 2xx responses, so an earlier failure text stays
     * in place otherwise.
     */
    public final void recordResponse(Response response, RequestAnalyticsData analyticsData) {
        if (response == null) {
            return;
        }
        analyticsData.responseCode = response.code();
        if (!response.isSuccessful()) {
            return;
        }
        analyticsData.result = "success";
        ResponseBody body = response.body();
        if (body == null) {
            return;
        }
        // The body is not read here, so large or streamed bodies reach the caller as they arrive.
        // The size is the declared length, -1 when unknown.
        analyticsData.responseSize = body.contentLength();
    }

}
