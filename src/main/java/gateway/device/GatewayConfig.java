/*
 * Immutable log settings built from the public fields of a Builder. Each log call writes to
 * android.util.Log only when its own flag is set, but it always passes the line to trace. trace
 * appends to the file only when traceEnabled is true and GateWaySdk.init has already set
 * GatewayTracker.appContext. Trace writes from every instance share one single-thread executor, so
 * lines land in the order they were submitted.
 */
package gateway.device;

import android.content.Context;
import android.util.Log;

import app.gateway.track.GatewayTracker;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's log config: debug, log and info lines go to android.util.Log as the flags say, and,
 * with traceEnabled, are appended to a log file in the app's files folder through LogWriter.
 */
public class GatewayConfig {

    public static final String TAG = "GatewaySdk";
    public static final String LOG_FILE = "gateway_sdk.log";

    private static final ExecutorService traceExecutor = Executors.newSingleThreadExecutor();

    public final String serviceName;
    public final boolean localGateWay;
    public final boolean debug;
    public final boolean logEnabled;
    public final boolean traceEnabled;

    public GatewayConfig(Builder builder) {
        serviceName = builder.serviceName;
        localGateWay = builder.localGateWay;
        debug = builder.debug;
        logEnabled = builder.logEnabled;
        traceEnabled = builder.traceEnabled;
    }

    /**
     * Whether the device offers a system service of that name; false when ServiceManager can't be
     * read.
     */
    public static boolean isAvailable(String serviceName) {
        // Uses reflection because ServiceManager is not part of the public SDK. checkService
        // returns null for a name the device does not offer, which also gives false.
        try {
            return Class.forName("android.os.ServiceManager")
                    .getMethod("checkService", String.class).invoke(null, serviceName) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as info: logEnabled decides whether a Log line is written, and traceEnabled decides
     * whether a file line is written.
     */
    public void log(String message) {
        info(message);
    }

    public void debug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
        trace(message);
    }

    /**
     * String.valueOf turns a null message into the text null instead of throwing.
     */
    public void info(Object message) {
        if (logEnabled) {
            Log.i(TAG, String.valueOf(message));
        }
        trace(String.valueOf(message));
    }

    public void logError(Exception e) {
        if (logEnabled) {
            Log.e(TAG, "error", e);
        }
        trace(Log.getStackTraceString(e));
    }

    private void trace(String message) {
        Context context = GatewayTracker.appContext;
        if (traceEnabled && context != null) {
            String path = new File(context.getFilesDir(), LOG_FILE).getPath();
            // Each line is the current millis, a space, the message and a newline. The file path
            // is rebuilt on every call from the current context.
            traceExecutor.execute(new LogWriter(this, path, System.currentTimeMillis() + " " + message + "\n", TAG));
        }
    }

    public static final class Builder {
        public String serviceName;
        public boolean localGateWay;
        public boolean debug;
        public boolean logEnabled;
        public boolean traceEnabled;
    }
}
