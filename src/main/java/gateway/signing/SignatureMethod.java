/*
 * HMAC algorithms; each constant's name() is passed directly to Mac.getInstance and SecretKeySpec.
 */
package gateway.signing;

public enum SignatureMethod {
    /**
     * HmacSHA1签名.
     */
    HmacSHA1,

    /**
     * HmacSHA256签名.
     */
    HmacSHA256
}
