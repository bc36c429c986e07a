/*
 * Receives parsed execution reports, or error text from the response handler.
 */
package app.execution;

public interface ExecutionReportListener {

    void onReport(ExecutionReport report);

    void onError(String errorMsg);

}
