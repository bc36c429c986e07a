package app.account;

import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.order.OrderRulesResponse;
import app.order.TimeInForce;

import java.util.List;

public class AccountUtils {

    /** Search flag of AllocationDataHolder.queryAllocations: the available allocations. */
    private static final long AVAILABLE_ALLOCATIONS = 2L;

    /**
     * The text shown before any order rules are known: the name of the first default time in
     * force.
     */
    public static String getDefaultPlaceholder() {
        return TimeInForce.DEFAULTS[0].getName();
    }

    /**
     * The accounts the order may use: the available allocations, narrowed to the allocation ids
     * the order rules allow when the rules carry any. Never null.
     */
    public static List<Account> getAccounts(OrderRulesResponse response) {
        return AllocationDataHolder.queryAllocations(AVAILABLE_ALLOCATIONS, response != null ? response.getExchanges() : null);
    }

    /**
     * The default account when the list holds it (or the list is empty), otherwise the first
     * account of the list.
     */
    public static Account pickAccount(List<Account> accounts, Account defaultAccount) {
        if (accounts == null || accounts.isEmpty() || accounts.contains(defaultAccount)) {
            return defaultAccount;
        }
        return accounts.get(0);
    }
}
