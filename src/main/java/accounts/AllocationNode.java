package accounts;

import app.allocation.Account;
import app.allocation.AllocationDetailsHolder;

import java.util.List;

/**
 * One node of the allocation tree: the accounts of one allocation type.
 */
public class AllocationNode {
    /**
     * The allocation types a node can hold, each tied to its allocation details type.
     */
    public enum Type {
        ALL(AllocationDetailsHolder.AllocationType.ALL),
        ACCOUNT(AllocationDetailsHolder.AllocationType.ACCOUNT),
        MODEL(AllocationDetailsHolder.AllocationType.MODEL),
        GROUP(AllocationDetailsHolder.AllocationType.GROUP),
        PROFILE(AllocationDetailsHolder.AllocationType.PROFILE);

        private final AllocationDetailsHolder.AllocationType allocationType;

        Type(AllocationDetailsHolder.AllocationType allocationType) {
            this.allocationType = allocationType;
        }

        public AllocationDetailsHolder.AllocationType allocationType() {
            return allocationType;
        }
    }

    /**
     * The account field a node search matches on.
     */
    public enum Field {
        ID(AllocationDetailsHolder.SearchMode.ID),
        NAME(AllocationDetailsHolder.SearchMode.NAME);

        private final AllocationDetailsHolder.SearchMode searchMode;

        Field(AllocationDetailsHolder.SearchMode searchMode) {
            this.searchMode = searchMode;
        }

        public AllocationDetailsHolder.SearchMode searchMode() {
            return searchMode;
        }
    }

    private final AllocationDetailsHolder details;

    public AllocationNode(AllocationDetailsHolder details) {
        this.details = details;
    }

    public List<Account> accounts() {
        return details.getAccounts();
    }
}
