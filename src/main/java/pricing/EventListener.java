package pricing;

/**
 * Receives a LineType value in onEvent.
 */
public interface EventListener {

    void onEvent(LineType state);

}
