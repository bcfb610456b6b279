/*
 * Gives a RequestSigner access to its AppCredentials.
 */
package gateway.signing;

public class CredentialsHolder {
    public final AppCredentials credentials;

    public CredentialsHolder(AppCredentials credentials) {
        this.credentials = credentials;
    }
}
