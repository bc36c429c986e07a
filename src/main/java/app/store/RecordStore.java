package app.store;

/**
 * The stored list of scanners of the platform: a ServerClient whose storage is written through
 * onFailure(value) and that keeps its own shared instance.
 */
public abstract class RecordStore extends ServerClient {

    protected static RecordStore instance;

    public interface Callback extends ServerClient.Callback {
    }

    /**
     * Writes the serialized records to the platform storage.
     */
    protected abstract void onFailure(String value);

    @Override
    protected void writeStorage(String value) {
        onFailure(value);
    }

    public static void clearInstance() {
        instance = null;
        ServerClient.clearInstance();
    }

    /**
     * Whether a filter definition can be used with the given exchange type: a realtime-only
     * definition needs a realtime exchange.
     */
    public boolean isApplicable(TypedItem exchange, TypedItem definition) {
        return canTransition(exchange, definition);
    }
}
