package execution;

/**
 * Run once for each execution of the account, for side effects such as a sound.
 */
public interface ExecutionListener {
    void run();
}
