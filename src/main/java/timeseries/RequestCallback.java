package timeseries;

/**
 * Reply handler of one time series request: bar responses and study messages go to the
 * manager's response handler.
 */
public class RequestCallback extends TimeSeriesCommand {
    public RequestCallback(ResponseHandler handler) {
        super(handler);
    }
}
