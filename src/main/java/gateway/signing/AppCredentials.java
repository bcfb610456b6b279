/*
 * Holds the Base64 secret that RequestSigner.sign decodes into its HMAC key.
 */
package gateway.signing;

public class AppCredentials {
    public String secret;

    public AppCredentials(String appId, String key, String secret) {
        this.secret = secret;
    }
}
