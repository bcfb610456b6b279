/*
 * Strips the Accept-Encoding header from non-GET requests to hosts that GatewayFlags.isAllowedHost
 * accepts, and passes every other request through unchanged.
 */
package app.gateway.intercept;

import gateway.device.GatewayFlags;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AcceptEncodingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The method check ignores case, so "GET" and "get" both skip the header removal.
        if (request.method().equalsIgnoreCase("get")) {
            return chain.proceed(request);
        }

        if (!GatewayFlags.isAllowedHost(request.url().host())) {
            return chain.proceed(request);
        }

        Request newRequest = request.newBuilder().removeHeader("Accept-Encoding").build();

        return chain.proceed(newRequest);
    }
}
