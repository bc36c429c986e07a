/*
 * Holds one account's allocation flags and optional default method, and assigns them by position
 * to a list of accounts from two separated strings. Bit 1 of the flags means enabled and bit 2
 * means percentage.
 */
package app.allocation;

import app.LogUtils;
import messages.Strings;

import java.util.List;

/**
 * Utility class that encapsulate enabled and allocation methods for accounts
 */
public class AllocationProperties {
    private final long flags;
    private final AllocationMethod method;

    public boolean isEnabled() {
        return hasFlag(1);
    }

    public boolean isPercentage() {
        return hasFlag(2);
    }

    public AllocationMethod getMethod() {
        return method;
    }

    public AllocationProperties(long flags) {
        this(flags, null);
    }

    public AllocationProperties(long flags, AllocationMethod method) {
        this.flags = flags;
        this.method = method;
    }

    /**
     * Use list separator (RS) to parse flags
     */
    private static long[] parseLongs(String s) {
        // A non-numeric token makes Long.parseLong throw NumberFormatException, which reaches the
        // caller of applyProperties.
        String longs[] = s.split("\u001e");
        long props[] = new long[longs.length];
        for (int i = 0; i < props.length; i++) {
            props[i] = Long.parseLong(longs[i]);
        }

        return props;
    }

    private static AllocationMethod[] parseMethods(String input) {
        String[] allocationMethodsStr = input.split(Strings.FIELD_SEPARATOR);
        AllocationMethod[] allocationMethods=new AllocationMethod[allocationMethodsStr.length];

        for (int i=0; i<allocationMethodsStr.length; i++) {
            // Only the first character of each token counts, and an unknown character yields a
            // null method.
            allocationMethods[i]=AllocationMethod.fromCode(allocationMethodsStr[i].charAt(0));
        }
        return allocationMethods;
    }


    /**
     * True only if every bit of the mask is set: flags 3 satisfy both masks 1 and 2, while flags 2
     * satisfy only mask 2.
     */
    private boolean hasFlag(long flag) {
        return (this.flags & flag) == flag;
    }

    /**
     * Both lists need exactly one entry per account, in account order; on a length mismatch the
     * failure is logged and no account is changed. For example, two accounts with flag tokens 1
     * and 3 and no methods become enabled, and enabled plus percentage.
     */
    public static void applyProperties(List<Account> accounts, String input, String allocationMethods) {
        long[] props = parseLongs(input);
        if (accounts.size() != props.length) {
            LogUtils.logFailure("Allocation Properties list does not match Accounts list!: " + accounts + "<->" + props);
        } else if (LogUtils.isNotEmpty(allocationMethods)){ //parse methods only if present
            AllocationMethod[] methods = parseMethods(allocationMethods);
            if (accounts.size() != methods.length) {
                LogUtils.logFailure("Default Allocation Methods list does not match Accounts list!: " + accounts + "<->" + methods);
            } else {
                for (int i = 0; i < accounts.size(); i++) {
                    accounts.get(i).setAllocation(new AllocationProperties(props[i], methods[i]));
                }
            }
        } else {
            for (int i=0; i<accounts.size(); i++) {
                accounts.get(i).setAllocation(new AllocationProperties(props[i]));
            }
        }
    }
}
