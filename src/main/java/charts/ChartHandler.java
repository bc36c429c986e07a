package charts;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import timeseries.StudyInfo;

/**
 * Parses a chart reply into its study data and hands it on. A chart subscription keeps its
 * handler for every update; a snapshot gets a single reply.
 */
public class ChartHandler extends AbstractFixHandler {

    /**
     * Receives each chart update, or the error text.
     */
    public interface Callback {
        void onChart(StudyInfo data);

        void onError(String error);
    }

    /**
     * Handler of a one-off chart snapshot.
     */
    public static class Snapshot extends ChartHandler {
        public Snapshot(Callback callback) {
            super(callback);
        }
    }

    private final Callback callback;

    public ChartHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onChart(StudyInfo.fromMessage(msg));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
