package accounts;

/**
 * An account listener that is also told when the allocation (the account tree) is updated.
 */
public interface AllocationListener extends AccountListener {
    void onAllocationUpdated();
}
