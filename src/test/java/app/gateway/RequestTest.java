/*
 * Robolectric tests that send requests through the gateway SDK's OkHttp client and check four
 * things: the gw_con_result and gw_con_detail_result events, the JSON tracks that get stored, the
 * request the app server actually receives, and the fallback from one host to the next. The
 * helpers call, events, storedTracks, start, gatewayOn and appCalls come from GatewayTestSupport.
 * Events add up within a test, so later counts include the earlier ones.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.gateway.fallback.FallbackFlag;
import app.gateway.track.GatewayTracker;
import com.transsion.api.gateway.GateWaySdk;
import gateway.analytics.RequestAnalyticsData;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends GatewayTestSupport {

    /**
     * Shared JSON body; passing it to post() makes a request non-GET, which the Accept-Encoding
     * test depends on.
     */
    static final RequestBody BODY = RequestBody.create("{}", MediaType.get("application/json"));

    @Test
    public void plainRequestIsAnsweredReportedAndStored() throws Exception {
        assertEquals("ok", call(new Request.Builder().url(url("localhost", "/plain")).build()));

        List<String> results = events("gw_con_result");
        assertEquals(1, results.size());
        // gatewayOn() was not called, so the summary event reports that the gateway was not used.
        assertTrue(results.get(0).contains("use_gateway=false"));
        // No gateway hosts were tried, so no per-attempt detail events exist.
        assertTrue(events("gw_con_detail_result").isEmpty());
        JSONObject track = storedTracks().get(0);
        assertEquals("/plain", track.getString("path"));
        // A successful call is tracked as error type 1000, the same bucket "SUCCESS" falls into in
        // the tracks test.
        assertEquals("1000", track.getString("error_type"));

        long start = System.currentTimeMillis();
        // The response is closed unread by try-with-resources, so only the time until the headers
        // arrive is measured.
        try (Response streamed = GateWaySdk.getOkHttpClient().newCall(
                new Request.Builder().url(url("localhost", "/stream")).build()).execute()) {
            assertTrue(System.currentTimeMillis() - start < 2000); // returned without waiting for the body
        }
    }

    @Test
    public void gatewayRequestFallsBackToTheNextHostSigned() throws Exception {
        gatewayOn();
        // The query is deliberately unsorted; the assertion below shows it is forwarded as
        // written, not in the sorted order used for signing.
        call(new Request.Builder().url(url("sapi.beta.example", "/api/echo?b=2&a=1")).post(BODY).build());

        // take() blocks until the app server has recorded a request.
        RecordedRequest seen = appCalls.take();
        assertEquals("/api/echo?b=2&a=1", seen.getPath());
        // The Host header keeps the original name and port 443 even though the connection went to
        // the test server.
        assertEquals("sapi.beta.example:443", seen.getHeader("Host"));
        assertFalse(seen.getHeader("x-tr-signature").isEmpty());
        List<String> details = events("gw_con_detail_result");
        assertEquals(2, details.size());
        // The first attempt went by IP connect and failed to resolve; the second went by host name
        // and succeeded.
        assertTrue(details.get(0).contains("UnknownHostException") && details.get(0).contains("is_ipconnect=true"));
        assertTrue(details.get(1).contains("result=success") && details.get(1).contains("is_ipconnect=false"));
        assertFalse(FallbackFlag.ipConnectFlag.get());
        // retry_time=1 counts the single retry after the first failure.
        assertTrue(events("gw_con_result").get(0).contains("retry_time=1"));
    }

    @Test
    public void failuresReachTheCaller() {
        gatewayOn();
        Request request = new Request.Builder().url(url("sapi.beta.example", "/api")).build();

        // Three hosts that are all down produce three detail events and retry_time=2: the first
        // try plus two retries.
        start(SECRET, DOWN, DOWN, DOWN);
        assertThrows(UnknownHostException.class, () -> call(request));
        assertEquals(3, events("gw_con_detail_result").size());
        assertTrue(events("gw_con_result").get(0).contains("retry_time=2"));

        start(SECRET, DOWN); // a single host is rethrown at once
        assertThrows(UnknownHostException.class, () -> call(request));
        // Four in total: three from the previous round plus one from this single attempt.
        assertEquals(4, events("gw_con_detail_result").size());
        // The single-host rethrow adds no summary event, so only the first round's event remains.
        assertEquals(1, events("gw_con_result").size());
        // poll() returns at once, showing that neither round reached the app server.
        assertNull(appCalls.poll());
    }

    @Test
    public void acceptEncodingIsStrippedFromNonGetCallsToAllowedHosts() throws Exception {
        gatewayOn();
        start(SECRET, UP);
        call(new Request.Builder().url(url("sapi.beta.example", "/post")).post(BODY).build());
        assertNull(appCalls.take().getHeader("Accept-Encoding"));
        call(new Request.Builder().url(url("sapi.beta.example", "/get")).build());
        // gzip is the value OkHttp adds on its own, so a GET keeps it.
        assertEquals("gzip", appCalls.take().getHeader("Accept-Encoding"));
    }

    @Test
    public void tracksCarryTheSizeLatencyAndErrorBuckets() throws Exception {
        // Each outcome pairs, by index, with the error type at the end: SUCCESS→1000, read
        // timeout→1003, connect timeout→1010, null→1011, unknown host→1001.
        List<String> results = Arrays.asList("SUCCESS", "java.net.SocketTimeoutException: Read timed out",
                "java.net.SocketTimeoutException: connect", null, "java.net.UnknownHostException: Unable to resolve host");
        // 1023 and 1024 sit on either side of the 1k edge; 524288 and 1048576 land in the 0.5–1Mb
        // and >1Mb buckets; 0 gives an empty range.
        long[] sizes = {1023, 1024, 524288, 1048576, 0};
        for (int i = 0; i < results.size(); i++) {
            RequestAnalyticsData data = new RequestAnalyticsData();
            data.result = results.get(i);
            data.requestSize = sizes[i];
            // Moving the start 1500 ms back puts every call's latency in the "1-2" seconds bucket.
            data.requestStartTime -= 1500;
            GatewayTracker.reportGatewayResult(data);
        }
        List<String> errorTypes = new ArrayList<>();
        List<String> sizeRanges = new ArrayList<>();
        // The assertions depend on tracks being stored in the order they were reported.
        for (JSONObject track : storedTracks()) {
            errorTypes.add(track.getString("error_type"));
            sizeRanges.add(track.getString("request_size_range"));
            assertEquals("1-2", track.getString("latency_range"));
            assertEquals(0, track.getInt("network"));
        }
        assertEquals(Arrays.asList("1000", "1003", "1010", "1011", "1001"), errorTypes);
        assertEquals(Arrays.asList("0-1k", "1-10k", "0.5-1Mb", ">1Mb", ""), sizeRanges);
    }
}
