/*
 * Runs the SDK end to end against a local HTTPS MockWebServer and prints what happened instead of
 * asserting it. It prints each app call and what the server saw, the AthenaCust event lines, the
 * metrics upload body and the advertising ID. Requests are sorted into two queues by path, so
 * upload traffic never mixes with app calls. Name resolution is faked so that only localhost and
 * gateway.alpha.example reach the server, which lets the first fallback host fail and the second
 * one work.
 */
package app.gateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;


import app.gateway.config.ConfigHolder;
import app.gateway.config.GatewayConfig;
import app.gateway.config.RemoteConfig;
import com.transsion.api.gateway.GateWaySdk;
import gateway.analytics.HostStatus;
import gateway.device.AdvertisingIdHelper;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the library the way an app does and prints what each part produced. Run it alone with
 * `mvn -B test -Dtest=GatewayExample`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayExample {

    @Test
    public void run() throws Exception {
        // 1. the local gateway server stand-in, over HTTPS
        HeldCertificate localhost = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("gateway.alpha.example").build();
        // LinkedBlockingQueue lets the test thread wait for requests that the server's own thread
        // adds.
        BlockingQueue<RecordedRequest> appCalls = new LinkedBlockingQueue<>();
        BlockingQueue<RecordedRequest> uploads = new LinkedBlockingQueue<>();
        MockWebServer server = new MockWebServer();
        server.setProtocols(Arrays.asList(Protocol.HTTP_1_1)); // so that the Host header shows as such
        // The certificate names both localhost and gateway.alpha.example, so TLS host checks pass
        // for either name.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                (request.getPath().startsWith("/gateway/metric/add") ? uploads : appCalls).add(request);
                // Every request gets the default 200 status with its own request line echoed, so
                // the printed body shows the method, path and query that arrived.
                return new MockResponse().setBody("answer to " + request.getRequestLine());
            }
        });
        server.start();
        int port = server.getPort();

        // 2. the start: gateway host 0 cannot be resolved, gateway host 1 is the local server
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build();
        // Every other name fails as an unknown host, test-gateway.alpha.example included. The two
        // accepted names both resolve to whatever the system returns for localhost.
        Dns dns = hostname -> {
            if (!hostname.equals("localhost") && !hostname.equals("gateway.alpha.example")) {
                throw new UnknownHostException("Unable to resolve host \"" + hostname + "\"");
            }
            return Dns.SYSTEM.lookup("localhost");
        };
        Application app = RuntimeEnvironment.getApplication();
        // The client builder carries the fake Dns and a trust store that holds only this
        // certificate; init adds the SDK's interceptors to this builder.
        GateWaySdk.init(app, "localhost:" + port, "example-key", "ZXhhbXBsZS1zZWNyZXQ=",
                Arrays.asList(new HostStatus("test-gateway.alpha.example", false, false),
                        new HostStatus("gateway.alpha.example", false, false)),
                new OkHttpClient.Builder().dns(dns).sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()));

        // 3. the gateway turned on through a remote config
        RemoteConfig remote = new RemoteConfig();
        remote.useGateway = true;
        remote.activateTracking = true;
        remote.maxRetryTime = 3;
        remote.connectTimeout = remote.readTimout = remote.writeTimout = 5000;
        remote.requestTimeout = 20000;
        // The calls below run only after this config has replaced the default one that
        // ConfigHolder held since class load.
        ConfigHolder.getInstance().setConfig(new GatewayConfig(new GatewayConfig.Builder().applyRemoteConfig(remote)));

        // 4. and 5. a plain call, then a POST with a query to an allowed host
        OkHttpClient client = GateWaySdk.getOkHttpClient();
        call(client, new Request.Builder().url("https://localhost:" + port + "/plain").build(), appCalls);
        // The Dns above refuses sapi.beta.example, so any answer means the call was sent somewhere
        // else. The Host header printed by call shows which name the server received. The query
        // lists b before a.
        call(client, new Request.Builder().url("https://sapi.beta.example:" + port + "/api/echo?b=2&a=1")
                .post(RequestBody.create("{\"hello\":1}", MediaType.get("application/json"))).build(), appCalls);
        // Waits up to 20 seconds for an upload; a null result means none arrived, and it is
        // printed as none.
        RecordedRequest upload = uploads.poll(20, TimeUnit.SECONDS);
        System.out.println("events recorded:");
        // ShadowLog holds what the SDK wrote through android.util.Log; here that is the event
        // lines under the AthenaCust tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AthenaCust")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("metrics upload: " + (upload == null ? "none" : upload.getBody().readUtf8()));

        // 6. the advertising ID through the identifier service stand-in
        PackageInfo playStore = new PackageInfo();
        // Installing com.android.vending gets the advertising ID fetch past the
        // NameNotFoundException that DeviceTest shows without it.
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // Robolectric answers the identifier service intent with this Binder, whose id is random
        // on each run.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdIdServiceStandIn());
        // This call only starts the fetch; the value arrives later through the main looper.
        AdvertisingIdHelper.getAdvertisingId();
        // Idles the main looper so the bind callback can run, for up to 100 rounds of 50 ms (about
        // 5 seconds), stopping once the field is no longer empty.
        for (int i = 0; i < 100 && AdvertisingIdHelper.advertisingId.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("advertising id: " + AdvertisingIdHelper.getAdvertisingId());
        server.shutdown();
    }

    /**
     * Runs one synchronous call and prints its status and body. It then blocks on take until the
     * dispatcher has queued the matching request, and prints what the server saw. take has no
     * timeout, so a request that never reaches this queue stops the run at this point.
     */
    private static void call(OkHttpClient client, Request request, BlockingQueue<RecordedRequest> received) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            System.out.println(request.method() + " " + request.url() + " -> " + response.code() + " " + response.body().string());
        }
        RecordedRequest seen = received.take();
        System.out.println("  server saw: " + seen.getRequestLine() + ", Host: " + seen.getHeader("Host")
                + ", x-tr-signature: " + seen.getHeader("x-tr-signature")
                + ", Accept-Encoding: " + (seen.getHeader("Accept-Encoding") == null ? "absent" : seen.getHeader("Accept-Encoding")));
    }
}
