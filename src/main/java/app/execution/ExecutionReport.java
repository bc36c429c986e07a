/*
 * Wraps one response message as the list of executions parsed from it plus a completeness flag.
 */
package app.execution;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;
import messages.core.FixTags;

public class ExecutionReport {

    private final List<Execution> executions = new ArrayList<>();

    private final boolean complete;

    ExecutionReport(MessageProxy msg) {
        // Complete means the message carries a request id tag; the tag's value is not otherwise
        // used.
        this.complete = FixTags.requestId.extractValue(msg.getFields()) != null;
        executions.addAll(ExecutionFields.parseExecutions(msg));
    }

    public boolean isComplete() {
        return complete;
    }

    public List<Execution> getExecutions() {
        return executions;
    }
}
