package pricing;

import app.LogUtils;
import app.QueueThread;

import org.json.JSONObject;

/**
 * Usage reports of the web pages. A report is written to the log, tagged with the screen in
 * front, only while the user allows telemetry on the queue; otherwise it is dropped.
 */
public class Telemetry {
    private final QueueThread queue;

    Telemetry(QueueThread queue) {
        this.queue = queue;
    }

    public void report(JSONObject data) {
        if (queue == null || data == null || !queue.isTelemetryEnabled()) {
            return;
        }
        Object screen = queue.getCurrentActivity();
        final String line = "telemetry" + (screen != null ? " [" + screen.getClass().getSimpleName() + "]" : "") + ": " + data;
        // Written on the queue's thread, so the caller (a web view callback) is not held up.
        queue.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.logMessage(line);
            }
        });
    }
}
