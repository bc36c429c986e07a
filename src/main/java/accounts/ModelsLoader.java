package accounts;

import app.allocation.AllocationDataRequestManager;

/**
 * Loads the allocation models of the session through the allocation request manager; each load
 * runs its listener once the data of that kind has arrived.
 */
public class ModelsLoader {
    /**
     * The kinds of model data that can be loaded, each tied to its allocation data type.
     */
    public enum Kind {
        GLOBAL_MODELS(AllocationDataRequestManager.DataType.GLOBAL_MODELS),
        GROUPS_PROFILES(AllocationDataRequestManager.DataType.GROUPS_PROFILES);

        private final AllocationDataRequestManager.DataType dataType;

        Kind(AllocationDataRequestManager.DataType dataType) {
            this.dataType = dataType;
        }

        public AllocationDataRequestManager.DataType dataType() {
            return dataType;
        }
    }

    private final AllocationDataRequestManager manager;

    public ModelsLoader(AllocationDataRequestManager manager) {
        this.manager = manager;
    }

    /**
     * A null listener still requests the data; it only means nobody waits for it.
     */
    public void load(Kind kind, Runnable listener) {
        manager.subscribe(kind.dataType(), listener);
    }
}
