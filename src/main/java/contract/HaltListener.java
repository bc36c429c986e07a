package contract;

/**
 * Told when trading in a contract has been halted.
 */
public interface HaltListener {

    /**
     * Halts are reported only while this is true.
     */
    boolean isEnabled();

    void onHalted(String symbol);

}
