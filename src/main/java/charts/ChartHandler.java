package charts;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import timeseries.StudyInfo;

/**
 * Reply handler of a chart request: every chart reply is parsed into a StudyInfo for the
 * callback, error replies go to onError.
 */
public class ChartHandler extends AbstractFixHandler implements Command {

    public interface Callback {
        void onChart(StudyInfo info);

        void onError(String error);
    }

    protected final Callback callback;

    public ChartHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        callback.onChart(StudyInfo.fromMessage(msg));
    }

    @Override
    protected void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }

    /**
     * A one-time chart: only the first reply (the snapshot) is passed on, later updates are
     * dropped.
     */
    public static class Snapshot extends ChartHandler {
        private boolean received;

        public Snapshot(Callback callback) {
            super(callback);
        }

        @Override
        protected void handleMessage(MessageProxy msg) {
            if (!received) {
                received = true;
                super.handleMessage(msg);
            }
        }
    }
}
