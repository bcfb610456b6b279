/*
 * ServiceConnection that hands the binder from the bind callback to a waiting thread through a
 * one-slot queue. takeBinder blocks until onServiceConnected delivers a binder, and it can be used
 * only once per instance.
 */
package gateway.device;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class BlockingServiceConnection implements ServiceConnection {
    public boolean consumed = false;
    /**
     * Capacity one, so a second connect while a binder is still queued is dropped by the isEmpty
     * check.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            if(binderQueue.isEmpty()) {
                this.binderQueue.put(service);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            // A disconnect discards a binder that no caller has taken yet.
            if (!binderQueue.isEmpty()) {
                binderQueue.clear();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * consumed is set before blocking, so any second call throws IllegalStateException, even if
     * the first call was interrupted. Because Android delivers onServiceConnected on the main
     * thread, calling this from the main thread would block forever.
     */
    public IBinder takeBinder() throws InterruptedException {
        if (!consumed) {
            consumed = true;
            return binderQueue.take();
        }else{
            throw new IllegalStateException();
        }
    }
}
