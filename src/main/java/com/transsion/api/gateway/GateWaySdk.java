/*
 * Holds the SDK's start-up values in static fields and hands them out through getters. Nothing is
 * set until init runs, so every getter returns null before that. init also sets
 * GatewayTracker.appContext, which GatewayConfig's trace output needs before it can write a file.
 */
package com.transsion.api.gateway;

import android.content.Context;

import app.gateway.intercept.AcceptEncodingInterceptor;
import app.gateway.intercept.FallbackRetryInterceptor;
import app.gateway.track.GatewayTracker;
import gateway.analytics.HostStatus;

import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Entry point of the SDK: init stores the app context, the gateway host, credentials and fallback
 * hosts, and builds the client that apps send their calls through.
 */
public class GateWaySdk {

    private static String host;
    private static String key;
    private static String secret;
    private static List<HostStatus> retryLogic;
    private static OkHttpClient okHttpClient;

    /**
     * host is host[:port] of the gateway; secret is Base64 text; retryLogic is tried in order, index 0
     * first. The app's builder keeps its own settings and gets the SDK's two interceptors.
     */
    public static void init(Context context, String host, String key, String secret,
                            List<HostStatus> retryLogic, OkHttpClient.Builder builder) {
        // The application context is kept instead of the caller's, so an activity passed in is not
        // held for the life of the process.
        GatewayTracker.appContext = context.getApplicationContext();
        GateWaySdk.host = host;
        GateWaySdk.key = key;
        GateWaySdk.secret = secret;
        GateWaySdk.retryLogic = retryLogic;
        // FallbackRetryInterceptor is an application interceptor and sees each call once.
        // AcceptEncodingInterceptor is a network interceptor and runs for each request actually
        // sent over the network.
        okHttpClient = builder
                .addInterceptor(new FallbackRetryInterceptor())
                .addNetworkInterceptor(new AcceptEncodingInterceptor())
                .build();
    }

    public static String getHost() {
        return host;
    }

    public static String getKey() {
        return key;
    }

    public static String getSecret() {
        return secret;
    }

    public static List<HostStatus> getRetryLogic() {
        return retryLogic;
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
