/*
 * Marks a batch of stored metrics rows as being uploaded, or clears that mark, through one
 * MetricsDatabase owned by this object.
 */
package app.gateway.track;

import android.content.ContentValues;

import app.gateway.upload.MetricsDatabase;

/**
 * Owns the metrics database; used on the uploader's worker thread.
 */
public class EventDbManager {

    public final MetricsDatabase database = new MetricsDatabase(GatewayTracker.getAppContext());

    /**
     * Flags or releases the rows of a batch: those up to lastDbId created up to time.
     */
    public void markUploading(long lastDbId, long time, boolean uploading) {
        // Only the uploading column is written. A 1 hides the rows from queryEvents, which reads
        // only rows with uploading = 0, and a 0 makes them eligible again.
        ContentValues values = new ContentValues();
        values.put(MetricsDatabase.COLUMN_UPLOADING, uploading ? 1 : 0);
        database.getWritableDatabase().update(MetricsDatabase.Table.EVENTS.name(), values,
                MetricsDatabase.BATCH_WHERE, MetricsDatabase.batchArgs(lastDbId, time));
    }
}
