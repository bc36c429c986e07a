/*
 * Exposes bid, ask and last values, a settable history and level, and an active flag.
 */
package app;

public interface CounterSource {

    void setLevel( int level);

    void setHistory( Long[] history);

    Long[] getHistory();

    Long getBid();

    Long getAsk();

    Long getLast();

    boolean isActive();
}
