/*
 * SQLite store for tracked events, where each row holds the event's JSON text, its insert time in
 * millis and an uploading mark. Events go in through insertEvent and come out oldest first in
 * limited batches through queryEvents. A batch is then matched again by its last id and a time
 * through BATCH_WHERE, either to flip its uploading mark or to delete it.
 */
package app.gateway.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.transsion.api.gateway.bean.MetrcsDatabaseBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stores tracked events as JSON text until they are uploaded.
 */
public class MetricsDatabase extends SQLiteOpenHelper {

    public enum Table { EVENTS }

    public static final String COLUMN_UPLOADING = "uploading";
    /**
     * Matches every row whose id is at most the batch's last id and whose create_time is at most
     * the given time, whatever its uploading mark.
     */
    public static final String BATCH_WHERE = "_id <= ? AND create_time <= ?";

    public MetricsDatabase(Context context) {
        super(context, "gateway_metrics.db", null, 1);
    }

    /**
     * Arguments for BATCH_WHERE in its placeholder order: the id first, then the time.
     */
    public static String[] batchArgs(long lastDbId, long time) {
        return new String[]{String.valueOf(lastDbId), String.valueOf(time)};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Table.EVENTS.name() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "data TEXT NOT NULL, create_time INTEGER NOT NULL, uploading INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the number of rows inserted.
     */
    public int insertEvent(Table table, JSONObject event) {
        ContentValues values = new ContentValues();
        values.put("data", event.toString());
        values.put("create_time", System.currentTimeMillis());
        // insert returns the new row id, or -1 on error; here that becomes a count of 1 or 0.
        return getWritableDatabase().insert(table.name(), null, values) == -1 ? 0 : 1;
    }

    /**
     * The oldest events, at most limit, created between from and to and not being uploaded.
     */
    public MetrcsDatabaseBean queryEvents(Table table, long from, long to, int limit) throws JSONException {
        MetrcsDatabaseBean bean = new MetrcsDatabaseBean();
        bean.list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table.name(),
                new String[]{"_id", "data", "create_time"},
                "uploading = 0 AND create_time >= ? AND create_time <= ?",
                new String[]{String.valueOf(from), String.valueOf(to)},
                null, null, "_id", String.valueOf(limit))) {
            // Rows arrive ordered by _id ascending, so lastDbId ends as the largest id read, while
            // lastCreateTime keeps the maximum time. For ids 4, 5, 7 with times 100, 130, 120 the
            // batch gets lastDbId 7 and lastCreateTime 130. With no rows, both stay 0 and the list
            // is empty.
            while (cursor.moveToNext()) {
                bean.lastDbId = cursor.getLong(0);
                bean.list.add(new JSONObject(cursor.getString(1)));
                bean.lastCreateTime = Math.max(bean.lastCreateTime, cursor.getLong(2));
            }
        }
        bean.eventCount = bean.list.size();
        return bean;
    }

    /**
     * Deletes the rows of an uploaded batch.
     */
    public int deleteEvents(Table table, long lastDbId, long time) {
        return getWritableDatabase().delete(table.name(), BATCH_WHERE, batchArgs(lastDbId, time));
    }
}
