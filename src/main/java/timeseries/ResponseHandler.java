/*
 * Receives the bar responses and study info that TimeSeriesCommand sorts out of server replies.
 */
package timeseries;

public interface ResponseHandler {
    public void onBarResponse(String status, String requestId, String responseId, Integer versionSecondary);
    public void onMessage(StudyInfo info);
}
