package app.execution;

public interface ExecutionProvider {

    Execution getExecution();

    String getDescription();

    /**
     * Returns null when no execution is available instead of throwing.
     */
    default String getSymbol() {
        Execution execution = getExecution();
        return execution != null ? execution.getSymbol() : null;
    }

}
