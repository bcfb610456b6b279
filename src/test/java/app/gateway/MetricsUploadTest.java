/*
 * Checks the metrics upload cycle on the worker. A failed upload leaves its events stored, and a
 * later success deletes them and records last_metrics_success. Further upload requests are refused
 * while the time gates hold.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.gateway.upload.GatewayUploader;
import gateway.device.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsUploadTest extends GatewayTestSupport {

    @Test
    public void storedTracksAreUploadedDeletedOnSuccessAndReleasedOnFailure() throws Exception {
        setNetwork(connected);
        uploadCode = 500;
        // One app call stores a track and, with the network on, sets off an upload that the server
        // answers with 500.
        call(new Request.Builder().url(url("localhost", "/plain")).build());

        JSONObject body = uploadBody();
        assertEquals("request_count", body.getString("metricsName"));
        assertEquals("1.0.1.3", body.getJSONObject("commonTags").getString("sdk_version"));
        assertEquals(app.getPackageName(), body.getJSONObject("commonTags").getString("app"));
        assertEquals("[/plain]", paths(maps(body.getJSONArray("specificTags"))).toString());
        // the failed batch is released; the upload's own track is stored beside it
        await(() -> paths(storedTracks()).contains("/plain"));
        assertTrue(paths(storedTracks()).contains("/gateway/metric/add"));

        requestUpload(false); // within 60 s of the last attempt
        assertNull(uploads.poll(500, TimeUnit.MILLISECONDS));

        uploadCode = 200;
        // Clearing lastUploadTime gets past the 60-second gate. The batch now holds the released
        // /plain track and the failed upload's own track, oldest first.
        requestUpload(true);
        assertEquals("[/plain, /gateway/metric/add]", paths(maps(uploadBody().getJSONArray("specificTags"))).toString());
        await(() -> PreferenceStore.getInstance(app).getLong("last_metrics_success") > 0);
        // Only the successful upload's own track remains, because it was stored after the batch
        // was read.
        assertEquals("[/gateway/metric/add]", paths(storedTracks()).toString());

        requestUpload(true); // within an hour of the last success
        assertNull(uploads.poll(500, TimeUnit.MILLISECONDS));
    }

    JSONObject uploadBody() throws Exception {
        RecordedRequest upload = uploads.poll(10, TimeUnit.SECONDS);
        assertEquals("POST", upload.getMethod());
        // Every upload carries a non-empty x-tr-signature header.
        assertFalse(upload.getHeader("x-tr-signature").isEmpty());
        return new JSONObject(upload.getBody().readUtf8());
    }

    /** Asks the worker for an upload (298), optionally past the 60-second gate. */
    static void requestUpload(boolean clearLastAttempt) throws InterruptedException {
        GatewayUploader uploader = GatewayUploader.getInstance();
        if (clearLastAttempt) {
            // Posted instead of set directly, so that the worker thread changes the field, and it
            // runs before the 298 message sent next.
            uploader.workerHandler.post(() -> uploader.lastUploadTime = -1);
        }
        uploader.workerHandler.sendEmptyMessage(298);
        awaitWorker();
    }

    static List<String> paths(List<JSONObject> tracks) throws Exception {
        List<String> paths = new ArrayList<>();
        for (JSONObject track : tracks) {
            paths.add(track.getString("path"));
        }
        return paths;
    }

    static List<JSONObject> maps(JSONArray specificTags) throws Exception {
        List<JSONObject> maps = new ArrayList<>();
        for (int i = 0; i < specificTags.length(); i++) {
            // Each specificTags entry wraps its stored track under maps.
            maps.add(specificTags.getJSONObject(i).getJSONObject("maps"));
        }
        return maps;
    }
}
