/*
 * Checks three things: signing, against an HmacSHA256 computed independently over the expected
 * canonical string; how a RemoteConfig is merged into GatewayConfig defaults; and the host
 * allow-list in GatewayFlags. The default secret, key and app values come from the
 * GatewayTestSupport setup.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.gateway.config.ConfigHolder;
import app.gateway.config.GatewayConfig;
import app.gateway.config.RemoteConfig;
import gateway.device.GatewayFlags;
import gateway.signing.RequestSigner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigningAndSettingsTest extends GatewayTestSupport {

    @Test
    public void signatureChecksOutAgainstTheSecret() throws Exception {
        // The query is unsorted and contains an encoded space; x-tr-headers names x-extra so that
        // header is signed too.
        Request request = new Request.Builder().url("https://sapi.beta.example/api/list?b=2&c=x%20y&a=1")
                .header("x-tr-headers", "x-extra").header("x-extra", "1").build();
        Headers headers = RequestSigner.signRequest(request).headers();
        // Built from the method, a content type of application/json even for a bodyless GET, two
        // empty fields, the date, then the signed headers as name:value sorted by name, and
        // finally the path with its query sorted and decoded (c=x y).
        String toSign = "GET\napplication/json\n\n\n" + headers.get("date") + "\n"
                + "x-extra:1\nx-tr-app:" + headers.get("x-tr-app") + "\nx-tr-key:example-key\n"
                + "x-tr-nonce:" + headers.get("x-tr-nonce") + "\nx-tr-signature-method:HmacSHA256\n"
                + "x-tr-timestamp:" + headers.get("x-tr-timestamp") + "\n/api/list?a=1&b=2&c=x y";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))),
                headers.get("x-tr-signature"));
        // A second signing of the same request gets a different nonce.
        assertNotEquals(headers.get("x-tr-nonce"), RequestSigner.signRequest(request).header("x-tr-nonce"));

        start("not base64!", UP);
        // A secret that is not valid Base64 gives an empty signature header instead of an
        // exception.
        assertEquals("", RequestSigner.signRequest(request).header("x-tr-signature"));
    }

    @Test
    public void remoteConfigTakesEveryScalarAndLeavesTheHostList() {
        GatewayConfig defaults = new GatewayConfig();
        assertFalse(defaults.useGateway);
        RemoteConfig remote = new RemoteConfig();
        remote.useGateway = true;
        remote.retryWithOriginHost = true;
        remote.connectTimeout = 1;
        remote.readTimout = 2;
        remote.writeTimout = 3;
        remote.requestTimeout = 4;
        remote.refreshInterval = 5;
        remote.useGatewayUrlList = new ArrayList<>(Collections.singletonList("other.example"));
        // The builder starts from the defaults, the remote values are applied on top, and the
        // constructor copies the result.
        GatewayConfig config = new GatewayConfig(new GatewayConfig.Builder(defaults).applyRemoteConfig(remote));

        assertTrue(config.useGateway && config.retryWithOriginHost);
        // RemoteConfig sets neither field, so both keep their false default.
        assertFalse(config.activateGatewayDns || config.activateTracking);
        assertEquals(0, config.maxRetryTime);
        // One string compares all five values in order; readTimout and writeTimout map to
        // readTimeout and writeTimeout.
        assertEquals("1 2 3 4 5", config.connectTimeout + " " + config.readTimeout + " " + config.writeTimeout
                + " " + config.requestTimeout + " " + config.refreshInterval);
        // The remote host list is ignored and the default list instance is kept, so changing one
        // changes the other.
        assertSame(defaults.useGatewayHostList, config.useGatewayHostList);
        assertEquals(14, config.useGatewayHostList.size());
    }

    @Test
    public void allowListNeedsTheGatewayOnAndAnExactHost() {
        // With the gateway off, even a listed host is refused.
        assertFalse(GatewayFlags.isAllowedHost("sapi.beta.example"));
        gatewayOn();
        assertTrue(GatewayFlags.isAllowedHost("sapi.beta.example"));
        // Matching is exact and case-sensitive.
        assertFalse(GatewayFlags.isAllowedHost("SAPI.beta.example"));
        assertFalse(GatewayFlags.isAllowedHost("localhost"));
        // isAllowedHost reads the list from the live ConfigHolder config at call time, so an empty
        // list refuses every host.
        ConfigHolder.getInstance().getConfig().useGatewayHostList = new ArrayList<>();
        assertFalse(GatewayFlags.isAllowedHost("sapi.beta.example"));
    }
}
