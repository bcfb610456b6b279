/*
 * Mutable record of one request's analytics: its identity and timing, how it was routed (direct IP
 * or gateway), its sizes, target and outcome, and its retry count. The no-argument constructor
 * opens a top-level request. The two-argument constructor opens a sub-request under an existing
 * request id and start time. reset() lets an instance be reused for another attempt while keeping
 * the parent identity.
 */
package gateway.analytics;

public class RequestAnalyticsData {

    public String requestId;
    public String requestSubId;
    public long requestStartTime;
    public long subRequestStartTime;
    public boolean isIpConnect;  // true: if direct ip connect is used,
    public boolean isGateway;  // true: if gateway is requested
    public long requestSize;  // request size
    public long responseSize; // response size
    public String ip;
    public String host; // request host
    public String message;
    public String originUrl; // request url,
    public String extra;
    public String domain; // domain of url
    public String result;
    public int retryTime;
    public int responseCode;

    public RequestAnalyticsData() {
        // The start time and the id come from separate clock reads, so the id can differ from
        // requestStartTime by a millisecond. Two requests created in the same millisecond get
        // equal ids.
        requestStartTime = System.currentTimeMillis();
        requestId = String.valueOf(System.currentTimeMillis());
    }

    /**
     * requestStartTime and requestId are copied from the parent, while the sub-request time and
     * sub id come from the clock, as in reset().
     */
    public RequestAnalyticsData(long startTime, String requestId) {
        this.requestStartTime = startTime;
        this.requestId = requestId;
        subRequestStartTime = System.currentTimeMillis();
        requestSubId = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Restarts the sub-request clock and sub id and clears the per-attempt fields, while requestId
     * and requestStartTime are kept; extra is not touched.
     */
    public void reset() {
        subRequestStartTime = System.currentTimeMillis();
        requestSubId = String.valueOf(System.currentTimeMillis());

        isIpConnect = false;
        isGateway = false;
        requestSize = 0;
        responseSize = 0;
        ip = "";
        host = "";
        originUrl = "";
        domain = "";
        message = "";
        result = "";
        retryTime = 0;
        // After reset the response code is -1, unlike the field default of 0 after construction.
        responseCode = -1;
    }


    @Override
    public String toString() {
        // message and extra are not included in the output.
        return "RequestAnalyticsData{" +
                "requestId='" + requestId + '\'' +
                ", requestSubId='" + requestSubId + '\'' +
                ", requestStartTime=" + requestStartTime +
                ", subRequestStartTime=" + subRequestStartTime +
                ", isIpConnect=" + isIpConnect +
                ", isGateway=" + isGateway +
                ", requestSize=" + requestSize +
                ", responseSize=" + responseSize +
                ", ip='" + ip + '\'' +
                ", host='" + host + '\'' +
                ", originUrl='" + originUrl + '\'' +
                ", domain='" + domain + '\'' +
                ", result='" + result + '\'' +
                ", retryTime=" + retryTime +
                ", responseCode=" + responseCode +
                '}';
    }
}
