/*
 * Callback for single execution messages: onExecution gets the filled Execution and onError gets
 * text responses.
 */
package app.execution;

public interface ExecutionListener {

    void onExecution(Execution execution);

    void onError(String errorMsg);

}
