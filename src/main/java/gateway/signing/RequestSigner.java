/*
 * Adds the gateway authentication headers to an OkHttp request and signs it with an HMAC over a
 * canonical string. signRequest stamps the date, accept, app, key, timestamp, nonce and
 * signature-method headers. It then builds the string from the method, selected headers, signed
 * header lines and the path with a sorted query, and a RequestSigner built around the SDK secret
 * computes the MAC. The result is appended as x-tr-signature on the same builder, so the returned
 * request carries every added header plus the signature.
 */
package gateway.signing;

import android.text.TextUtils;
import android.util.Base64;

import com.transsion.api.gateway.GateWaySdk;

import gateway.device.GatewayFlags;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;

public class RequestSigner {
    /**
     * Names that are always signed, whether or not x-tr-headers lists them; they are merged into a
     * TreeMap, so their order here does not matter.
     */
    public static final String[] signedHeaders = {
        "x-tr-app",
        "x-tr-key",
        "x-tr-nonce",
        "x-tr-signature-method",
        "x-tr-timestamp",
    };

    public final CredentialsHolder holder;

    public RequestSigner(CredentialsHolder holder){
        this.holder = holder;
    }

    /**
     * 签名过程：添加网关请求头，计算 HMAC 签名后附加 x-tr-signature 头。
     */
    public static Request signRequest(Request request){

        // One instant feeds both the date header (as Date.toString()) and the millisecond
        // timestamp header.
        long tsms = System.currentTimeMillis();
        String date = new Date(tsms).toString();

        String appKey = GateWaySdk.getKey();
        String appSecret = GateWaySdk.getSecret();

        Request.Builder builder = request.newBuilder();

        builder.addHeader("date", date);
        builder.addHeader("accept", "application/json");
        builder.addHeader("x-tr-app", "YOUR_GATEWAY_APP_ID");
        builder.addHeader("x-tr-key", appKey);
        builder.addHeader("x-tr-timestamp", String.valueOf(tsms));
        // A fresh random UUID on each call makes every signed request distinct, even when two
        // share a timestamp.
        builder.addHeader("x-tr-nonce", UUID.randomUUID().toString());
        builder.addHeader("x-tr-signature-method", "HmacSHA256");

        // Only the secret reaches the signer, and it is read from GateWaySdk on each call, so a
        // changed secret applies to the next request.
        AppCredentials credentials =
            new AppCredentials("YOUR_GATEWAY_APP_ID", appKey, appSecret);
        CredentialsHolder holder = new CredentialsHolder(credentials);
        RequestSigner signer = new RequestSigner(holder);


        // Headers are read back from a built request, so values set by the caller and by this
        // method are treated alike.
        Request newReq = builder.build();

        StringBuilder strToSign = new StringBuilder();
        String methodStr = newReq.method().toUpperCase();
        String accept = newReq.headers().get("accept");
        String contentMD5 = newReq.headers().get("content-md5");
        String contentType = newReq.headers().get("content-type");
        String realDate = newReq.headers().get("date");

        // The canonical string starts with five newline-terminated lines in fixed order:
        // upper-cased method, accept, content-md5, content-type and date. A missing header gives
        // an empty line.
        strToSign.append(methodStr).append(sep);
        strToSign.append(accept == null ? "" : accept).append(sep);
        strToSign.append(contentMD5 == null ? "" : contentMD5).append(sep);
        strToSign.append(contentType == null ? "" : contentType).append(sep);
        strToSign.append(realDate == null ? "" : realDate).append(sep);

        TreeMap<String, String> headersToSign = new TreeMap<String, String>();
        // x-tr-headers is a comma-separated list of extra header names to sign. The names are not
        // trimmed, so "a, b" asks for a header named " b".
        String headersInString = newReq.headers().get("x-tr-headers");
        if (headersInString != null && !headersInString.isEmpty()) {
            String[] split = headersInString.split(",");
            for (String h : split) {
                headersToSign.put(h, newReq.headers().get(h));
            }
        }

        // The fixed names go in last, so a name also listed in x-tr-headers still maps to a single
        // TreeMap entry.
        for (String s : signedHeaders) {
            headersToSign.put(s, newReq.headers().get(s));
        }

        StringBuilder signedHeaderLines = new StringBuilder();
        // Lines come out in TreeMap key order, each as name:value plus a newline; an absent header
        // yields "name:" with no value.
        for (Map.Entry<String, String> item : headersToSign.entrySet()) {
            signedHeaderLines.append(item.getKey()).append(":");
            if (item.getValue() != null) {
                signedHeaderLines.append(item.getValue());
            }

            signedHeaderLines.append(sep);
        }

        strToSign.append(signedHeaderLines.toString());

        StringBuilder resource = new StringBuilder();
        // The resource is the URI path, followed by "?" and the rebuilt query only when that query
        // is non-empty.
        resource.append(newReq.url().uri().getPath());
        if (!TextUtils.isEmpty(newReq.url().uri().getQuery())) {

            String rawQuery = newReq.url().uri().getQuery();
            String query = null;
            Map<String, String> mapRequest = new HashMap<String, String>();

            // Each pair is split at its first "=", and both halves are URL-decoded as UTF-8. A
            // pair without "=" makes substring throw, which is caught, and the pair is dropped. A
            // repeated key keeps its last value.
            String[] arrSplit = rawQuery.split("&");
            for (String strSplit : arrSplit) {
                int index = strSplit.indexOf("=");
                try {
                    mapRequest.put(URLDecoder.decode(strSplit.substring(0, index), "UTF-8"), URLDecoder.decode(strSplit.substring(index + 1), "UTF-8"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // Example: query "b=2&a=1&=x" on path /v1/items gives the resource
                // "/v1/items?a=1&b=2". The pairs are sorted by key, the empty key is skipped and
                // the trailing "&" is removed.
                ArrayList<Map.Entry<String, String>> urlArrayList = new ArrayList<>(mapRequest.entrySet());
                Collections.sort(urlArrayList, new ParamKeyComparator(signer));
                StringBuilder paramBuilderSorted = new StringBuilder();
                for (Map.Entry<String, String> entry : urlArrayList) {
                    String key = entry.getKey();
                    if ("".equals(key)) continue;
                    String value = entry.getValue();
                    paramBuilderSorted.append(key).append("=").append(value);
                    paramBuilderSorted.append("&");
                }

                if (paramBuilderSorted.length() > 0) {
                    paramBuilderSorted.deleteCharAt(paramBuilderSorted.length() - 1);
                }
                query = paramBuilderSorted.toString();
            } catch (Exception localException) {
                query = null;
            }

            if (!TextUtils.isEmpty(query)) {
                GatewayFlags.config.log("formatedUrl" + query);
                resource.append("?").append(query);
            }

        }

        strToSign.append(resource.toString());

        String strSign = strToSign.toString();

        SignatureMethod method;
        // This method added HmacSHA256 last and OkHttp's Headers.get returns the last value, so
        // this resolves to HmacSHA256. A name not in SignatureMethod would make valueOf throw
        // IllegalArgumentException.
        String signMethod = newReq.headers().get("x-tr-signature-method");
        if (signMethod == null || signMethod.isEmpty()) {
            // 默认HmacSHA256签名方法
            method = SignatureMethod.HmacSHA256;
        }
        else {
            method = SignatureMethod.valueOf(signMethod);
        }

        String signature = signer.sign(strSign, method);

        // Adding to the original builder keeps every header set above; the input Request itself is
        // left unchanged.
        return builder.addHeader("x-tr-signature", signature).build();

    }

    /**
     * Terminates every part of the canonical string, and changing it changes every signature.
     */
    public static final String sep = "\n";

    /**
     * Decodes the Base64 secret into the MAC key, computes the HMAC of the UTF-8 string and
     * returns the result Base64-encoded without line breaks. Any failure, such as an unknown
     * algorithm or a secret that is not valid Base64, is printed and an empty string is returned,
     * which then becomes the x-tr-signature value.
     */
    public String sign(String strToSign, SignatureMethod mode) {
        String sign = "";
        try {
            Mac mac = Mac.getInstance(mode.name());

            mac.init(new SecretKeySpec(Base64.decode(holder.credentials.secret, Base64.NO_WRAP), mode.name()));

            // 签名并输出base64
            byte[] hash = mac.doFinal(strToSign.getBytes(Charset.forName("UTF-8")));

            sign = Base64.encodeToString(hash, Base64.NO_WRAP);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sign;
    }

}
