package atws.shared.persistent;

import java.util.Map;

/**
 * Common part of the storages kept in one KeyValueStorage: the custom Close All Positions
 * settings, saved as one text under their own key, and the changed flag.
 */
public abstract class BasePersistentStorage {

    private static final String CLOSE_POSITIONS_KEY = "close_all_positions_data";

    private final KeyValueStorage closePositions = new KeyValueStorage();
    private boolean changed;

    protected abstract KeyValueStorage getStore();

    /**
     * Replaces the in-memory values and writes the whole set back under one key.
     */
    public void save(Map<String, String> data) {
        closePositions.replaceAll(data);
        getStore().putString(CLOSE_POSITIONS_KEY, closePositions.serialize());
    }

    public Map<String, String> load() {
        closePositions.put(getStore().getStringWithDefault(CLOSE_POSITIONS_KEY, ""));
        return closePositions.copyToMap();
    }

    public boolean isChanged() {
        return changed;
    }

    public void markChanged() {
        changed = true;
    }

    protected void clearChanged() {
        changed = false;
    }
}
