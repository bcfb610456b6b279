/*
 * Base class for the Robolectric tests. Before each test it throws away the previous
 * GatewayUploader and config, starts a fresh HTTPS MockWebServer, calls GateWaySdk.init with DOWN
 * then UP as fallback hosts, and turns the network off. Subclasses then drive calls through call
 * and url and switch the gateway on with gatewayOn. They check results through the request queues,
 * events, storedTracks and awaitWorker, and poll with await wherever work finishes on another
 * thread.
 */
package app.gateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.gateway.config.ConfigHolder;
import app.gateway.config.GatewayConfig;
import app.gateway.config.RemoteConfig;
import app.gateway.track.GatewayClient;
import app.gateway.upload.GatewayUploader;
import app.gateway.upload.MetricsDatabase;
import com.transsion.api.gateway.GateWaySdk;
import gateway.analytics.HostStatus;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the library with GateWaySdk.init against a local HTTPS MockWebServer. The gateway host
 * "test-gateway.alpha.example" cannot be resolved; "gateway.alpha.example" and localhost reach the
 * server.
 */
public abstract class GatewayTestSupport {
    static final HeldCertificate CERT = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("gateway.alpha.example").build();
    /**
     * Fallback hosts in order: the first name fails to resolve with the Dns built by start, and
     * the second reaches the server.
     */
    static final HostStatus DOWN = new HostStatus("test-gateway.alpha.example", true, false);
    static final HostStatus UP = new HostStatus("gateway.alpha.example", false, false);
    static final String SECRET = "c2VjcmV0"; // "secret"

    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    final BlockingQueue<RecordedRequest> appCalls = new LinkedBlockingQueue<>();
    final BlockingQueue<RecordedRequest> uploads = new LinkedBlockingQueue<>();
    /**
     * Status code given to upload requests. It is volatile because tests change it while the
     * server's thread reads it.
     */
    volatile int uploadCode = 200;
    /**
     * The active network Robolectric reports at start, kept so that tests can turn the network
     * back on after setup clears it.
     */
    NetworkInfo connected;

    @Before
    public void startServerAndLibrary() throws Exception {
        // GatewayUploader keeps a static sInstance. The old worker's looper is quit so its thread
        // ends, and then the field is cleared so that this test does not reuse that instance.
        Field instance = GatewayUploader.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((GatewayUploader) instance.get(null)).workerHandler.getLooper().quit();
        }
        instance.set(null, null);
        GatewayClient.getInstance().uploader = null;
        // Resets ConfigHolder to the default config, which stays in place until gatewayOn or a
        // test sets another one.
        ConfigHolder.getInstance().setConfig(new GatewayConfig());
        server.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean upload = request.getPath().startsWith("/gateway/metric/add");
                (upload ? uploads : appCalls).add(request);
                // Uploads answer with uploadCode and everything else with 200; /stream holds its
                // body back for 3 seconds.
                return new MockResponse().setResponseCode(upload ? uploadCode : 200).setBody("ok")
                        .setBodyDelay(request.getPath().equals("/stream") ? 3 : 0, TimeUnit.SECONDS);
            }
        });
        server.start();
        start(SECRET, DOWN, UP);
        // Read before setNetwork(null), so there is still a network to restore later.
        connected = connectivity().getActiveNetworkInfo();
        setNetwork(null); // holds uploads back; a test that needs one turns the network on

    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Runs init again with a given secret and host list. The Dns accepts only localhost and
     * gateway.alpha.example, both resolved to the local address, and the client trusts only CERT.
     */
    void start(String secret, HostStatus... hosts) {
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate()).build();
        Dns dns = hostname -> {
            if (!hostname.equals("localhost") && !hostname.equals("gateway.alpha.example")) {
                throw new UnknownHostException("Unable to resolve host \"" + hostname + "\"");
            }
            return Dns.SYSTEM.lookup("localhost");
        };
        GateWaySdk.init(app, "localhost:" + server.getPort(), "example-key", secret, Arrays.asList(hosts),
                new OkHttpClient.Builder().dns(dns).sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()));
    }

    /**
     * The same remote settings as GatewayExample, minus activateTracking and requestTimeout.
     */
    static void gatewayOn() {
        RemoteConfig remote = new RemoteConfig();
        remote.useGateway = true;
        remote.maxRetryTime = 3;
        remote.connectTimeout = remote.readTimout = remote.writeTimout = 5000;
        ConfigHolder.getInstance().setConfig(new GatewayConfig(new GatewayConfig.Builder().applyRemoteConfig(remote)));
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void setNetwork(NetworkInfo info) {
        shadowOf(connectivity()).setActiveNetworkInfo(info);
    }

    /**
     * Runs the call synchronously through the SDK's client and returns the body text, closing the
     * response afterwards.
     */
    String call(Request request) throws Exception {
        try (Response response = GateWaySdk.getOkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    String url(String host, String pathAndQuery) {
        return "https://" + host + ":" + server.getPort() + pathAndQuery;
    }

    /**
     * Matches the event name followed by a space, so a name that is a prefix of another name does
     * not pick up that name's lines.
     */
    static List<String> events(String name) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AthenaCust")) {
            if (item.msg.startsWith(name + " ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /** Waits until the uploader's worker has handled every message sent so far. */
    static void awaitWorker() throws InterruptedException {
        // A Handler runs messages in the order they were sent, so this runnable runs only after
        // everything already queued. The test fails if that takes longer than 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        GatewayUploader.getInstance().workerHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The "maps" objects of the stored tracks that are not being uploaded, oldest first. */
    List<JSONObject> storedTracks() throws Exception {
        // Waiting first lets pending inserts and uploading marks on the worker finish before the
        // read.
        awaitWorker();
        List<JSONObject> tracks = new ArrayList<>();
        // A second helper on the same database file; closing it in finally leaves the worker's own
        // helper open.
        MetricsDatabase database = new MetricsDatabase(app);
        try {
            // The widest time range with a limit of 100 gives every row not marked as uploading,
            // up to 100 rows, ordered by id.
            for (JSONObject track : database.queryEvents(MetricsDatabase.Table.EVENTS, 0, Long.MAX_VALUE, 100).list) {
                tracks.add(track.getJSONObject("maps"));
            }
        } finally {
            database.close();
        }
        return tracks;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Checks up to 200 times, 25 ms apart (about 5 seconds), then makes one last check that
        // must pass.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
