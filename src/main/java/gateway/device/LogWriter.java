/*
 * Runnable that appends one block of text to the file at filePath and reports success or failure
 * to logcat under tag.
 */
package gateway.device;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class LogWriter implements Runnable {
    public final String filePath;
    public final String content;
    public final String tag;

    public LogWriter(GatewayConfig config, String filePath, String content, String tag) {
        this.filePath = filePath;
        this.content = content;
        this.tag = tag;
    }

    @Override
    public void run() {
        BufferedWriter writer = null;

        try {
            // 追加写入日志文件
            writer = new BufferedWriter(new FileWriter(filePath, true));
            // The FileWriter was opened in append mode, which creates the file if it is absent.
            // The content is written as-is with no newline added, so callers supply their own
            // separators.
            writer.write(content);
            Log.d(tag, "log to " + filePath + " success!");
        }catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "log to " + filePath + " failed!");
        }finally {
            if(writer != null) {
                try {
                    // Closing flushes the BufferedWriter, and without it the buffered text would
                    // not reach the file. The success message has already been logged before this
                    // flush.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
