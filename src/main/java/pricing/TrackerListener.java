package pricing;

/**
 * Told each time a tracked record receives an update.
 */
public interface TrackerListener {

    void onUpdate(MarketRecord record);

}
