package AlvoVik;

/**
 * Preference access that delegates to a pluggable storage backend.
 */
final class PreferenceStore {

    private ApiLogger storage;

    /**
     * Provides a hook for setting the data storage class used.
     */
    public void setStorage(ApiLogger storage){
        this.storage = storage;
    }

    String getString(String key){
        return storage.getPref(key);
    }

    Integer getInteger(String key){
        return storage.getIntPref(key);
    }

    boolean remove(String key){
        return storage.isPrefSet(key);
    }

    boolean putString(String key, String value){
        return storage.matchesPref(key, value);
    }

    boolean putInt(String key, int value){
        return storage.hasFlag(key, value);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
