/*
 * Holds one allocation type's top-level accounts, an account-code list in the same order, and a
 * map from each parent account to its sub-accounts. A holder is built either from a FIX field map
 * or from given account lists. From a field map it reads the type code, account list, enabled ids,
 * pending ids, codes, properties and, for groups, default methods. Building sets each account's
 * type, applies per-account properties by position and marks pending accounts, unless told to skip
 * that. Later calls narrow the accounts to allowed ids, flip pending flags from a new pending
 * list, merge sub-accounts per parent and search either level.
 */
package app.allocation;

import app.LogUtils;
import messages.FixFieldMap;
import messages.Strings;
import messages.core.FixTags;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds allocation details (accounts, codes, pending states and sub-allocations)
 * for different types of allocations.
 */
public class AllocationDetailsHolder {
    public enum SearchMode {ID, NAME}

    /**
     * Each type has a one-character code and a label; toString uses the label.
     */
    public enum AllocationType {ALL('0', "all"), ACCOUNT('A', "accounts"), MODEL('M', "models"), GROUP('G', "groups"), PROFILE('P', "profiles"), UNKNOWN('-', "unknown")
        ;
        private final char code;
        private final String label;
        public char getCode() {
            return code;
        }
        public String getLabel() {
            return label;
        }
        AllocationType(Character code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Only A, G, M and P map to types. Any other character, including the codes of ALL and
         * UNKNOWN themselves, gives UNKNOWN.
         */
        static public AllocationType fromCode(char code) {
            AllocationType result;
            switch (code) {
                case 'A':
                    result = ACCOUNT;
                    break;
                case 'G':
                    result = GROUP;
                    break;
                case 'M':
                    result = MODEL;
                    break;
                case 'P':
                    result = PROFILE;
                    break;
                default:
                    result = UNKNOWN;
                    break;
            }
            return result;
        }
    }

    private AllocationType type;
    /**
     * Top-level accounts; when codes is filled, index i here lines up with index i in codes.
     */
    private CopyOnWriteArrayList<Account> accounts;
    private List<String> codes;

    // parent account -> its sub-accounts
    private final Map<Account, List<Account>> subAllocations = new ConcurrentHashMap<>();

    public List<Account> getAccounts() {
        return accounts;
    }

    public List<String> getCodes() {
        return codes;
    }

    public AllocationType getType() {
        return type;
    }

    public boolean hasSubAllocations() {
        return !LogUtils.isEmpty(subAllocations);
    }

    public Map<Account, List<Account>> getSubAllocations() {
        return subAllocations;
    }

    public AllocationDetailsHolder(CopyOnWriteArrayList<Account> accounts, List<Account> pendingAccounts, String allocIds) {
        this(accounts, pendingAccounts, allocIds, AllocationType.ACCOUNT, false);
    }

    /**
     * Runs initialize with an empty pending-id list and no codes, passing allocIds as the
     * enabled-properties input. It then marks as pending each account contained in
     * pendingAccounts, comparing Account objects rather than alloc ids. With
     * ignoreEnablementAndPending set, no type, property or pending flag is touched.
     */
    public AllocationDetailsHolder(CopyOnWriteArrayList<Account> accounts, List<Account> pendingAccounts, String allocIds, AllocationType type, boolean ignoreEnablementAndPending) {
        initialize(type, accounts, new ArrayList<String>(), new ArrayList<String>(), allocIds, null, ignoreEnablementAndPending);
        if (!LogUtils.isEmpty(pendingAccounts) && !ignoreEnablementAndPending) {
            for (Account a: accounts) {
                if (pendingAccounts.contains(a)) {
                    a.setPending(true);
                }
            }
        }
    }

    /**
     * Stores the lists as given and skips initialize, so accounts keep their current type,
     * properties and pending flags; filtered copies use this.
     */
    private AllocationDetailsHolder(AllocationType type, CopyOnWriteArrayList<Account> accounts, List<String> codes) {
        this.type = type;
        this.accounts = accounts;
        this.codes = codes;
    }

    /** Creates a holder for the given accounts without applying enablement or pending states. */
    public static AllocationDetailsHolder create(List<Account> accounts, AllocationType type) {
        // The accounts are placed in a new CopyOnWriteArrayList, while the Account objects
        // themselves are shared with the caller.
        return new AllocationDetailsHolder(new CopyOnWriteArrayList<>(accounts),null, null, type, true);
    }

    /**
     * Returns all sub-allocated accounts.
     */
    public List<Account> getAllAccounts() {
        return getAccountsOfType(null);
    }

    // Returns the sub-allocated accounts of the given type, or all of them when the type is null.
    public List<Account> getAccountsOfType(AllocationType t) {
        List<Account> result = new ArrayList<>(1);
        for (List<Account> a: subAllocations.values()) {
            if (t == null) {
                result.addAll(a);
            } else {
                for (Account aa : a) {
                    if (aa.getType() == t) {
                        result.add(aa);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Every account gets the type before properties are applied. Properties are assigned by
     * position and need one value per account. Pending marking matches alloc ids, so an account
     * without an alloc id is never marked here. Codes are stored whether or not the flag is set.
     */
    private void initialize(AllocationType type, CopyOnWriteArrayList<Account> accounts, List<String> pendingAllocIds, List<String> codes, String enabledAllocIds, String defaultAllocMethods, boolean ignoreAllAndPending) {
        this.type = type;
        this.accounts = accounts;

        // this method is used just to populate holder with list of accounts, do not parse enabled and pending states
        if (!ignoreAllAndPending) {
            for (Account a: this.accounts) {
                a.setType(this.type);
            }

            if (!LogUtils.isEmpty(enabledAllocIds)) {
                AllocationProperties.applyProperties(this.accounts, enabledAllocIds, defaultAllocMethods);
            }
            if (!LogUtils.isEmpty(pendingAllocIds)) {
                for (Account a: this.accounts) {
                    String allocId = a.getAllocId();
                    if (allocId != null) {//has allocation info
                        if (pendingAllocIds.contains(allocId)) {
                            a.setPending(true);
                        }
                    }
                }
            }
        }
        this.codes = codes;
    }

    public AllocationDetailsHolder(FixFieldMap source) {
        // A missing allocation-type tag is treated like an unrecognised code: the type becomes
        // UNKNOWN and is logged, but parsing goes on.
        Character allocType = FixTags.allocationType.get(source);
        AllocationType type;

        if (allocType == null) {
            type = AllocationType.UNKNOWN;
        } else {
            type = AllocationType.fromCode(allocType);
        }

        if (type == AllocationType.UNKNOWN) {
            LogUtils.logFailure("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + allocType);
        }

        String enabledIds = FixTags.allocIds.get(source);
        // Accounts are parsed together with the enabled ids, while the properties field is later
        // passed to initialize as the enabled input.
        CopyOnWriteArrayList<Account> accounts = AllocationDataHolder.parseAllocations(FixTags.accountList.get(source), enabledIds);

        String pendingAccountList;
        List<String> pendingAllocIds = new ArrayList<>();
        pendingAccountList = FixTags.pendingAccountList.get(source);
        if (LogUtils.isNotEmpty(pendingAccountList)) {
            // Pending ids are split on ';' and kept as strings, so they must match alloc ids
            // exactly as text.
            for (String s : pendingAccountList.split(";")) {
                try {
                    pendingAllocIds.add(s);
                } catch (Exception e) {
                    LogUtils.logFailure("AllocationDetailsHolder.parseAllocationDetails: Alloc ID for Pending Account with wrong format=" + s);
                }
            }
        }

        String accountsCodes = FixTags.accountCodeList.get(source);
        // Codes are split on the field separator, so a field holding two separated codes gives a
        // two-element list in account order; an empty field gives an empty list.
        List<String> codes = !LogUtils.isEmpty(accountsCodes) ? new ArrayList<>(Arrays.asList(accountsCodes.split(Strings.FIELD_SEPARATOR))) : new ArrayList<String>();
        String defaultAllocMethods = null;

        // Default methods are read only for groups; for other types they stay null, and accounts
        // get properties without a method.
        if (type == AllocationType.GROUP) { //try to parse them if present
            defaultAllocMethods=FixTags.defaultAllocationMethods.get(source);
        }

        initialize(type, accounts, pendingAllocIds, codes, FixTags.allocationProperties.get(source), defaultAllocMethods, false);
    }

    /**
     * A null or empty list returns this holder unchanged. Otherwise an account is kept when its
     * alloc id, or its alias if the id is empty, is in the list, and the code at the same index is
     * kept with it. For example, accounts [X id 1, Y id 2] with codes [c1, c2] and list [2] give a
     * holder with [Y] and [c2]. The copy has no sub-allocations, and its accounts are not
     * re-initialised.
     */
    public AllocationDetailsHolder filterByAllocIds(List<String> availableAllocIds) {
        AllocationDetailsHolder res = this;
        if (!LogUtils.isEmpty(availableAllocIds)) {
            LinkedList<Account> filteredAccounts = new LinkedList<>();
            ArrayList<String> filteredCodes = new ArrayList<>();
            for (int i=0; i<accounts.size(); i++) {
                Account a = accounts.get(i);
                String allocId = a.getAllocId();
                if (LogUtils.isEmpty(allocId)) {
                    allocId = a.getAlias();
                }
                if (availableAllocIds.contains(allocId)) {
                    filteredAccounts.add(a);
                    if (!LogUtils.isEmpty(codes)) {
                        filteredCodes.add(codes.get(i));
                    }
                }
            }
            res = new AllocationDetailsHolder(type, new CopyOnWriteArrayList(filteredAccounts), filteredCodes);
        }
        return res;
    }

    /** Searches the top level accounts. */
    public Account findAccountById(String key, SearchMode searchMode) {
        return searchAccounts(key, searchMode, accounts);
    }

    /** Returns the first account whose alloc id (ID mode) or name (NAME mode) matches the key. */
    private static Account searchAccounts(String key, SearchMode searchMode, List<Account> accounts) {
        Account result = null;
        Account a;
        // ID mode needs a non-empty alloc id equal to the key, while NAME mode compares the
        // account's group with the key; the first hit wins.
        for (Iterator<Account> iterator = accounts.iterator(); iterator.hasNext(); ) {
            a = iterator.next();
            String allocId = a.getAllocId();
            if (searchMode == SearchMode.ID && LogUtils.isNotEmpty(allocId) && LogUtils.equalsIgnoreEmpty(allocId, key)
                    || searchMode == SearchMode.NAME && LogUtils.equalsIgnoreEmpty(a.getGroup(), key)) {
                result = a;
                break;
            }
        }
        return result;
    }

    /**
     * Searches each parent's sub-account list with the given mode, not the top-level accounts, and
     * returns the first match. ConcurrentHashMap iteration gives no fixed parent order, so when
     * several lists match, any of them may supply the result.
     */
    public Account findAccountByName(String key, SearchMode searchMode) {
        Account result=null;
        for (Account parent : subAllocations.keySet()) {
            result = searchAccounts(key, searchMode, subAllocations.get(parent));
            if (result!=null) {
                break;
            }
        }
        return result;
    }

    /**
     * Brings pending flags in line with a pending list and returns the accounts whose flag
     * changed. When alloc ids are in use, the input is ';'-separated integers: non-numeric tokens
     * are logged and dropped, and if none remain nothing changes. Otherwise the input is parsed
     * into accounts and compared by Account equality.
     */
    public List<Account> parseAccountIds(String input) {
        List<Account> accountsChanged=new ArrayList<>();;
        if (TradingControl.getInstance().getReadOnlyState().usesAllocIds()) {
            List<String> allocIds = new ArrayList<>();
            for (String s : input.split(";")) {
                try {
                    Integer.parseInt(s);
                    allocIds.add(s);
                } catch (Exception e) {
                    LogUtils.logFailure("AllocationDetailsHolder.parseAlocationDetails: Alloc ID for Pending Account with wrong format=" + s);
                }
            }
            if (!LogUtils.isEmpty(allocIds)) {
                // Pending accounts missing from the list become ready, and ready accounts in it
                // become pending. For example, with pending id 5 and input '7', account 5 turns
                // ready and, if account 7 is ready, it turns pending.
                for (Account a : accounts) {
                    if (a.isPending() && !allocIds.contains(a.getAllocId())) {
                        LogUtils.logValue(String.format("Account '%s' state changed: from PENDING to READY", a.getDisplayKey()), true);
                        a.setPending(false);
                        accountsChanged.add(a);
                    } else if (!a.isPending() && allocIds.contains(a.getAllocId())) {
                        LogUtils.logFailure(String.format("Account '%s' state changed: from READY to PENDING", a.getDisplayKey()));
                        a.setPending(true);
                        accountsChanged.add(a);
                    }
                }
            }
        } else {
            List<Account> parsedAccountIds = AllocationDataHolder.parseAllocations(input, null);
            for (Account a: accounts) {
                // Here an empty parsed list turns every pending account ready, whereas the id
                // branch then changes nothing.
                if (a.isPending() && !parsedAccountIds.contains(a)) {
                    LogUtils.logValue(String.format("Account '%s' state changed: from PENDING to READY", a.getDisplayKey()), true);
                    a.setPending(false);
                    accountsChanged.add(a);
                } else if (!a.isPending() && parsedAccountIds.contains(a)) {
                    LogUtils.logFailure(String.format("Account '%s' state changed: from READY to PENDING", a.getDisplayKey()));
                    a.setPending(true);
                    accountsChanged.add(a);
                }
            }
        }
        return accountsChanged;
    }

    /**
     * For a known parent, equal accounts are removed and the new ones appended, so resent
     * sub-accounts replace older equal instances and move to the end. A new parent gets its own
     * CopyOnWriteArrayList copy of the given list.
     */
    public void addSubAllocations(Account parent, List<Account> subAccounts) {
        List<Account> existing = subAllocations.get(parent);
        if (existing != null) {
            existing.removeAll(subAccounts);
            existing.addAll(subAccounts);
        } else {
            subAllocations.put(parent, new CopyOnWriteArrayList<>(subAccounts));
        }
    }

    /**
     * Returns only the direct sub-accounts of one parent; a null or unknown parent gives an empty
     * list. A null type matches only accounts whose type is null, unlike getAccountsOfType, where
     * null means all.
     */
    List<Account> getSubAccountsOfType(AllocationType t, Account parentAccount) {
        List<Account> result = new ArrayList<>(1);
        if (parentAccount != null) {
            List<Account> subAccounts = subAllocations.get(parentAccount);
            if (!LogUtils.isEmpty(subAccounts)) {
                for (Account a : subAccounts) {
                    if (a.getType() == t) {
                        result.add(a);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder=new StringBuilder();
        builder.append("Type=").append(type.label).append(":");
        if (!LogUtils.isEmpty(accounts)) {
            builder.append(accounts);
        }
        if (!LogUtils.isEmpty(codes)) {
            builder.append(";");
            builder.append(type.getLabel()).append(" Codes:").append(codes);
        }
        if (!LogUtils.isEmpty(subAllocations)) {
            builder.append("\n");
            builder.append(type.getLabel()).append("Sub-allocations:");
            for (Account a : subAllocations.keySet()) {
                builder.append("\n").append(a).append("=").append(subAllocations.get(a));
            }
        }
        return builder.toString();
    }
}
