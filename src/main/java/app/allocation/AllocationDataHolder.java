package app.allocation;

import atws.shared.account.ChooserType;
import app.allocation.AllocationDetailsHolder.AllocationType;
import app.allocation.AllocationDetailsHolder.SearchMode;
import accounts.AllocationNode;
import accounts.ModelsLoader;
import atws.shared.accountchooser.DisplayMode;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import messages.FixFieldMap;
import messages.FixToken;
import messages.MessageParser;
import messages.MessageProxy;
import messages.Strings;
import messages.core.FixTags;
import messages.core.StringTag;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static app.LogUtils.equalsIgnoreEmpty;
import static app.LogUtils.isEmptyList;
import static app.LogUtils.isRecording;
import static app.LogUtils.logFailure;
import static app.LogUtils.logMessage;
import static com.connection.util.BaseUtils.isEmptyText;
import static com.connection.util.BaseUtils.isNotEmpty;

/**
 * Represents an internal stored allocation list that is accessible globally via TradingControl
 * and it can be updated dynamically (merge) during the app lifecycle.
 */
public class AllocationDataHolder {
    /**
     * Separator of the display IDs, used when the read-only state is synchronized.
     * Otherwise display IDs are split by semicolon.
     */
    public static final String ID_SEPARATOR = Strings.NAME_SEPARATOR; 
    public static enum CleanupMode {
        /** Data is always cleaned, the observer is cleared too. */
        CLEAN_ON_LOGOUT,
        /**
         * Data is cleaned only if the read-only state is synchronized.
         * */
        CLEAN_ON_DISCONNECT
    };
    /**
     * Keeps all available allocation details for the connection session. Each details object
     * groups accounts by the same allocation Type.
     */
    private final List<AllocationDetailsHolder> details = new CopyOnWriteArrayList<AllocationDetailsHolder>();
    /** Keeps a list of allowed allocation types loaded from  FIX message*/
    private final List<AllocationType> allowedTypes = new CopyOnWriteArrayList<AllocationType>();
    /** Keeps root-level accounts */
    private final List<Account> rootAllocations = new CopyOnWriteArrayList<Account>();
    /** Keeps the allocation Id of this data */
    private final String allocationId;
    /** Keeps parent allocation Id for this account */
    private final String parentAllocationId;
    /**
     * This object, if defined, is notified if data (e.g. available accounts) gets updated.
     */
    private final AllocationDataRequestManager observer;
    /**
     * Keeps a default account for the Allocation details.
     */
    private Account defaultAccount;
    /**
     * The global instance owns an observer. Instances parsed from messages have none, so cleanup
     * with CLEAN_ON_LOGOUT must only be called on this kind.
     */
    public AllocationDataHolder() {
        this.allocationId = null;
        this.parentAllocationId = null;
        this.observer = new AllocationDataRequestManager();
    }

    public AllocationDataHolder(MessageProxy allocationMessage) {
        this.observer = null;
        // Tag 35 is read as the allocation id. It can be null, for example for the default
        // instance.
        allocationId = StringTag.readString(allocationMessage.getFields(), 35);
        parentAllocationId = FixTags.parentLevelAllocationId.read(allocationMessage.getFields());
        String allocationAllowedTypes = allocationMessage.getFields().getString(FixTags.allowedAllocationTypes.tag());
        if (!isEmptyText(allocationAllowedTypes)) {
            // Each comma-separated entry is mapped by its first character only. Unknown codes are
            // logged and skipped. An empty entry would make charAt(0) throw.
            for (String nextAllowedType : allocationAllowedTypes.split(",")) {
                AllocationType type = AllocationType.fromCode(nextAllowedType.charAt(0));
                if (type != null) {
                    allowedTypes.add(type);
                }else {
                    logFailure("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + nextAllowedType);
                }
            }
        }else {
            // A missing allowed-types field means every type is allowed.
            allowedTypes.add(AllocationType.ALL);
        }
        // Splits the normalized message into one token group per allocationType tag, so each group
        // becomes one details object.
        final List<List<FixToken>> extractedGroups = MessageParser.groupByTagsOrdered(
            new int[] { FixTags.allocationType.tag() },
            allocationMessage.getNormalized(), false);
        Account foundDefault = null;
        for (List<FixToken> nextGroup : extractedGroups) {
            final FixFieldMap attributes = buildAttributes(nextGroup);
            AllocationDetailsHolder details = new AllocationDetailsHolder(attributes);
            // The default account is the first account of the first group that has any accounts.
            if (foundDefault == null && !isEmptyList(details.getAccounts())) {
                foundDefault = details.getAccounts().get(0);
            }
            this.details.add(details);
        }
        // Messages without typed groups carry flat account and pending lists, which are wrapped
        // into a single details object.
        if (extractedGroups.isEmpty()) {
            // for the backward compatibility - old allocation
            final CopyOnWriteArrayList<Account> accounts = parseAllocations(FixTags.accountList.readValue(allocationMessage.getFields()), null);
            final CopyOnWriteArrayList<Account> pendingAccounts = parseAllocations(FixTags.pendingAccountList.readValue(allocationMessage.getFields()), null);
            details.add(new AllocationDetailsHolder(accounts, pendingAccounts, 
                 						FixTags.allocationProperties.readValue(allocationMessage.getFields())));
            if (foundDefault == null && !isEmptyList(accounts)) {
                foundDefault = accounts.get(0);
            }
        }
        // Root allocations are the unfiltered accounts of the first ACCOUNT details. This must run
        // after all details are added.
        rootAllocations.addAll( getAccountSubAllocations(null));
        this.defaultAccount = foundDefault;
    }
    

    public List<AllocationDetailsHolder> getDetails() {
        return details;
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }
    
    /**
     * @return return for allocation accounts it's allocation id.
     * can return null.
     */
    public String getAllocationId() {
        return allocationId;
    }

    public String getParentAllocationId() {
        return parentAllocationId;
    }
    
    /**
     * Represents root allocations available by the current user.
     * @see #rootAllocations
     * @return root allocations list.
     */
   public List<Account> getAccounts() {
        return getAllocationsFor(null);
   } 
   
   /**
    * Null or empty codes return the live root list itself, not a copy.
    */
   public List<Account> getAllocationsFor(List<String> modelCodes) {
       return isEmptyList(modelCodes)
           ? rootAllocations
           : getAccountSubAllocations(modelCodes);
   }
   
   public AllocationDataRequestManager getObserver() {
       return observer;
    }

   /**
    * @return TradingControl instance.
    */
    private static TradingControl getAppContext() { 
        return TradingControl.getInstance();
    }
    
    /**
     * @return separator for display IDs
     */
   private static String getSeparator() {
       // Display names are split by ID_SEPARATOR only in the synchronized read-only state,
       // otherwise by ";".
       return getAppContext().getReadOnlyState().isSynchronized() 
           ?  ID_SEPARATOR 
           :  ";";
   }

    /**
     * Cleans internal allocation lists depending on the mode and the read-only state.
     */
    public void cleanup(CleanupMode mode) {
        final boolean synchronizedWithBackend = getAppContext().getReadOnlyState().isSynchronized();
        // Logout always clears. A disconnect clears only when the read-only state is synchronized.
        // The observer is cleared only on logout.
        if (mode == CleanupMode.CLEAN_ON_LOGOUT || synchronizedWithBackend) {
            details.clear();
            allowedTypes.clear();
            rootAllocations.clear();
            defaultAccount = null;
    		if (mode == CleanupMode.CLEAN_ON_LOGOUT) {
                observer.clear();
            }
            if (isRecording()) {
                logMessage("AllocationDataHolder.cleanup");
            }
        }
    }

   /**
    * Helper method to obtain the accounts of all non-group details
    * @param modelCodes codes to filter by, can be empty
    * @return all available allocations
    */
    private List<Account> collectAllocations(List<String> modelCodes) {
        List<Account> allocations = new ArrayList<Account>();
        for (AllocationDetailsHolder nextDetails : details) {
            if (nextDetails.getType() != AllocationType.GROUP) {
                AllocationDetailsHolder accounts = nextDetails.filterByAllocIds(modelCodes);
                allocations.addAll(accounts.getAccounts());
            }
        }
    	return allocations;
    }
    
    /**
     *
     * @param account any Account can be checked to see whether is 
     * allowed to be selected in, for instance, Control panel.
     */
    public boolean isAllowed(Account account) {
        AllocationType type = account != null ? account.getType() : null;
        // ALL in the allowed types accepts any account, including null. Otherwise a null account
        // or one with a null type is rejected.
        return allowedTypes.contains(AllocationType.ALL) 
                || (type != null && allowedTypes.contains(type));
    }

    private List<Account> findGroupAllocation(List<String> modelCodes) {
        // Starts from the root accounts and puts the first all-group account found at index 0,
        // then stops searching all groups.
        final List<Account> allocations = new ArrayList<Account>(rootAllocations);
        final List<AllocationDetailsHolder> groups = getDetailsByType(AllocationDetailsHolder.AllocationType.GROUP);
        groups: for (AllocationDetailsHolder nextGroup : groups) {
            final AllocationDetailsHolder accounts = nextGroup.filterByAllocIds(modelCodes);
            for (Account nextAccount : accounts.getAccounts()) {
                if (nextAccount.isAllGroup()) {
                    allocations.add(0, nextAccount);
                    break groups;
                }
            }
        }
        return allocations;
    }
    
   /**
     * Returns the accounts of the first ACCOUNT type details.
     */
    private List<Account> getAccountSubAllocations(List<String> modelCodes) {
        // Only the first ACCOUNT details is used. Extra ones are logged and ignored.
        final List<AllocationDetailsHolder> details = getDetailsByType(AllocationType.ACCOUNT);
        final List<Account> out;
        if (isEmptyList(details)) {
            out = Collections.emptyList();
        }else {
            if (details.size() > 1) {
                logFailure("Control.parseAllocationsList: received more than one Account Allocations list" + details);
            }
            out= details.get(0).filterByAllocIds(modelCodes).getAccounts();
        }
        return out;
    }

    /**
     * Merges main fields from passed allocation object to this one.
     * 
     * @param source an internal allocation instance.
     */
    public void merge(AllocationDataHolder source) {
        // On the first merge this holder is empty and simply adopts everything the source has,
        // including its default account. Later merges go through the branch below and never
        // replace the default account.
        if (isEmptyList(details)) {
            details.addAll(source.details);
            if (!isEmptyList(source.allowedTypes)) {
                allowedTypes.addAll(source.allowedTypes);
            }
            if (!isEmptyList(source.rootAllocations)) {
                rootAllocations.addAll(source.rootAllocations);
            }
            defaultAccount = source.defaultAccount;
            if (observer != null) {
                observer.onAccountDataUpdated(source);
            }
        }else {
            if (!source.details.isEmpty()) {
                final String sourceId = source.getAllocationId();                
                final String sourceParentId = source.getParentAllocationId();
                // The && binds tighter than ||. A model-account id is merged as top-level data
                // only when it has no parent id, while "A" and on-demand group ids always merge.
                if (equalsIgnoreEmpty(sourceId, "A") || 
                		AccountOnDemandNode.isOnDemandGroup(sourceId) ||
                		AccountModelNode.isModelAccount(sourceId) && isEmptyText(sourceParentId) ) {
                    mergeDetails(source);
                }else if (AccountModelNode.isSubAllocationRequest(sourceId)) {
                    if (!isEmptyText(sourceParentId)) {
                        // The parent is first looked up by key in the current id or name mode,
                        // then by display key among details that have sub-allocations.
                        Account parent = findAllocationByKey(sourceParentId);
                        if (parent == null) {
                            parent = findAllocation(sourceParentId);
                        }
                        if (parent != null) {
                            // Assumes ACCOUNT details exist here. get(0) throws if the list is
                            // empty.
                            AllocationDetailsHolder accountDetails = getDetailsByType(AllocationType.ACCOUNT).get(0);
                            for (AllocationDetailsHolder nextSourceDetails : source.getDetails()) {
                                accountDetails.addSubAllocations(parent, nextSourceDetails.getAccounts());
                            }
                        }else {
                            logFailure(String.format("AllocationDataHolder.updateAllocations: didn't find locally parent allocation ID=\"%s\", ignoring \"%s\"",
                                    sourceParentId, source));
                        }
                    }else {
                        logFailure(String.format("AllocationDataHolder.updateAllocations: parent allocation is missing, ignoring update \"%s\"",
                                source));
                    }
                }else {
                    logFailure(String.format("AllocationDataHolder.updateAllocations: unknown \"%s\" request, ignoring update \"%s\"",
                            sourceId, source));
                }
                // The observer is notified after every non-empty source, even when the update was
                // logged and ignored.
                if (observer != null) {
                    observer.onAccountDataUpdated(source);
                }
            }
            // Allowed types are unioned without duplicates, even when the source carried no
            // details.
            List<AllocationType> sourceAllowedTypes = source.allowedTypes;
            if (!isEmptyList(sourceAllowedTypes)) {
                for (AllocationType nextSourceType : sourceAllowedTypes) {
                    if (!this.allowedTypes.contains(nextSourceType)) {
                        this.allowedTypes.add(nextSourceType);
                    }
                }
            }
        }
    }
    
    /**
     * Merges allocation details (allocation types and accounts inside them) from
     * passed allocation object to this one.
     * <p/> Accounts missing here (and their codes) are added to the first details
     * of the same type; details of a type that does not exist here are added whole.
     *
     * @param source an internal allocation instance.
     */
    private void mergeDetails(AllocationDataHolder source) {
        for (AllocationDetailsHolder sourceDetails : source.details) {
            List<AllocationDetailsHolder> targetDetailsList = getDetailsByType(sourceDetails.getType());
            if (!isEmptyList(targetDetailsList)) {
                AllocationDetailsHolder targetDetails = targetDetailsList.get(0);
                List<Account> accounts = targetDetails.getAccounts();
                List<String> codes = targetDetails.getCodes();
                if (codes.isEmpty() && !sourceDetails.getCodes().isEmpty()) {
                    // Pads the target code list with one null per existing account so codes stay
                    // index-aligned with accounts once source codes start arriving. For example, 3
                    // accounts and no codes gives 3 nulls, and the next added account lands at
                    // index 3 in both lists.
                    for (int i = accounts.size(); i > 0; i--) { codes.add(null); }
                }
                for (int j = 0; j < sourceDetails.getAccounts().size(); j++) {
                    Account sourceAcc = sourceDetails.getAccounts().get(j);
                    // Accounts already present are skipped, and so are their codes. Duplicates are
                    // detected through Account equality.
                    if (!accounts.contains(sourceAcc)) {
                        accounts.add(sourceAcc);
                        // Codes are appended only when the target already tracks codes. A source
                        // without codes then adds a null, which keeps the two lists the same
                        // length.
                        if (!codes.isEmpty()) {
                            if (sourceDetails.getCodes().isEmpty()) {
                                codes.add(null);
                            } else {
                                // Uses index j of the source accounts, so this assumes the source
                                // codes list is index-aligned with its accounts list.
                                codes.add(sourceDetails.getCodes().get(j));
                            }
                        }
                    }
                }
            }else {
                // No details of this type exist here yet, so the source details object itself is
                // added. It is not copied, so later changes to it are seen by both holders.
                details.add(sourceDetails);
            }
        }
    }

    /**
     * @see #searchAllocation(String, SearchMode)
     */
    static Account findAllocation(final String id) {
        AllocationDataHolder holder = getAppContext().getAllocationHolder();
        
        for (AllocationDetailsHolder nextHolder : holder.getDetails()) {
            if (!nextHolder.hasSubAllocations()) {
                continue;
            }
            for (Account nextAccount : nextHolder.getAllAccounts()) {
                if (equalsIgnoreEmpty(nextAccount.getDisplayKey(), id)) {
                    return nextAccount;
                }
            }
        }
        return null;
    }
    
    public boolean hasAccount(final Account current) {
        return containsType(current, AllocationType.ACCOUNT);
    }
    public List<Account> getAccountChildren(final Account parent) {
        return getTypeChildren(parent, AllocationType.ACCOUNT);
    }
    public boolean hasModel(final Account current) {
        return containsType(current, AllocationType.MODEL);
    }
    public List<Account> getModelChildren(final Account parent) {
        return getTypeChildren(parent, AllocationType.MODEL);
    }
    
    private boolean containsType(final Account current, final AllocationType type) {
        if (current != null) {
            for (AllocationDetailsHolder nextHolder : details) {
                List<Account> accounts = nextHolder.getSubAccountsOfType(type, current);
                if (!isEmptyList(accounts)) {
                    for (Account nextAccount : accounts) {
                        // Children equal to the queried account are ignored, so an account never
                        // counts as its own child.
                        if (nextAccount.getType() == type && !isSameAccount(current, nextAccount)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
        
    private List<Account> getTypeChildren(final Account parent, final AllocationType type) {
        // Returns a new list. It is empty for a null parent.
        List<Account> out = new ArrayList<Account>(1);
        if (parent != null) {
            for (AllocationDetailsHolder nextHolder : details) {
                List<Account> accounts = nextHolder.getSubAccountsOfType(type, parent);
                if (!isEmptyList(accounts)) {
                    for (Account nextAccount : accounts) {
                        if (nextAccount.getType() == type && !isSameAccount(parent, nextAccount)) {
                            out.add(nextAccount);
                        }
                    }
                }
            }
        }
        return out;
    }
    
    
    private static FixFieldMap buildAttributes(List<FixToken> allocationTokens) {
        final FixFieldMap attributes = new FixFieldMap();
        for (FixToken nextToken : allocationTokens) {
            attributes.setObject(nextToken.getTag(), nextToken.getValue());
        }
        return attributes;
    }
    public static Account create(final String accountId, final String baseDisplayId) {
        // "id/sub" splits at the first slash. For example "U1/M2" gives parts "U1" and "M2".
        int separator = accountId.indexOf('/');
        return separator == -1 
            ? new Account(accountId, baseDisplayId)
            : new Account(
                accountId.substring(0, separator), 
                accountId.substring(++separator),
                baseDisplayId);
    }

    public static CopyOnWriteArrayList<Account> parseAllocations(final String allocationIds, final String baseDisplayIds) {
        CopyOnWriteArrayList<Account> accounts;

    	if (isEmptyText(allocationIds)) {
            accounts = new CopyOnWriteArrayList<Account>();
        }else {
            accounts = new CopyOnWriteArrayList<Account>();
        	
            final String ids[] = allocationIds.split(";");
            // Names are matched to ids by index. Fewer names than ids would throw
            // ArrayIndexOutOfBoundsException.
            final String names[] = isNotEmpty(baseDisplayIds)
                ? baseDisplayIds.split(getSeparator()) : null;
            for (int i = 0; i < ids.length; i++) {
            	accounts.add(create(ids[i], names != null ? names[i] : null));
            }
        }
        return accounts;
    }

    public List<AllocationDetailsHolder> getDetailsByType(final AllocationType allocationType) {
        final List<AllocationDetailsHolder> out = new ArrayList<AllocationDetailsHolder>();
        for (AllocationDetailsHolder nextDetail : details) {
            if (nextDetail.getType() == allocationType) {
                out.add(nextDetail);
            }
        }
        return out;
    }

    /**
     * Sets the pending state of the accounts from the given pending list and returns the accounts
     * whose state changed.
     */
    public List<Account> parsePendingAccounts(String accountIds) {
        final List<AllocationDetailsHolder> details = getDetailsByType(AllocationType.ACCOUNT);
        final List<Account> accounts = new ArrayList<Account>(1);
        if (!isEmptyList(details)) {
            accounts.addAll(details.get(0).parseAccountIds(accountIds));
        }else {
            logFailure("Control.parseAndUpdatePendingAccounts: no Account type allocations found.");
        }
        return accounts;
    }
    
    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder(String.format("Allocation Details %s {", !isEmptyText(allocationId) ? allocationId : ""));
        for(AllocationDetailsHolder nextDetails : details) {
            // The builder already holds the header, so every details entry starts on a new line.
            if (out.length() > 0) {
                out.append("\n");
            }
            out.append(nextDetails);
        }
        if (!isEmptyList(allowedTypes)) {
            out.append("\n");
            out.append("Allowed To Activated:").append(allowedTypes);
        }
        return out.append("}").toString();
    }
    
    /**
     * Filters current allocations for passed account codes. 
     * @param codes model account codes to filter. Can be empty.
     * 
     * @return a collection which contains both allocations types: regular
     * and models types or empty collection if nothing found for passed codes.
     */
    public List<AllocationDetailsHolder> filterDetails(final List<String> codes) {
        final List<AllocationDetailsHolder> out = new ArrayList<AllocationDetailsHolder>();
        // Iterates a snapshot, so concurrent merges do not affect this pass.
        final List<AllocationDetailsHolder> detailsCopy = new ArrayList<AllocationDetailsHolder>(details);
        for(AllocationDetailsHolder nextDetails : detailsCopy) {
            // With codes, the allowed types are ignored and only non-empty filtered details are
            // kept.
            if (!isEmptyList(codes)) {
                AllocationDetailsHolder filtered = nextDetails.filterByAllocIds(codes);
                if (!isEmptyList(filtered.getAccounts())) {
                    out.add(filtered);
                }
            }else if (allowedTypes.contains(nextDetails.getType()) || allowedTypes.contains(AllocationType.ALL)) {
                out.add(nextDetails);
            }
        }
        return out;
    }

    /**
     * @return ACCOUNT type details built from the sub-accounts and sub-models of the current account,
     * or an empty list.
     */
    public List<AllocationDetailsHolder> getCurrentAccountDetails() {
        final List<AllocationDetailsHolder> out = new ArrayList<AllocationDetailsHolder>();
        final Account current = TradingControl.getInstance().getCurrentAccount();
        if (current != null) {
            final List<Account> accounts = new ArrayList<Account>();
            if (!isEmptyList(current.getSubAccounts())) {
                accounts.addAll(current.getSubAccounts());
            }
            final List<Account> subModels = current.getPinnedAccounts();
            if (!isEmptyList(subModels)) {
                accounts.addAll(subModels);
            }
            AllocationDetailsHolder currentDetails = AllocationDetailsHolder.create(accounts, AllocationType.ACCOUNT);
            if (!isEmptyList(currentDetails.getAccounts())) {
                out.add(currentDetails);
            }
        }
        return out;
    }

    public static List<Account> getCurrentAccountChildren() {
        return collectChildren(getAppContext().getCurrentAccount());
    }

    /**
     * Recursively collects account children of the passed account, followed by its model children.
     */
    private static List<Account> collectChildren(Account parent) {
        final AllocationDataHolder holder = getAppContext().getAllocationHolder();
        final List<Account> out = new ArrayList<Account>();
        final List<Account> children = new ArrayList<Account>(holder.getAccountChildren(parent));
        out.addAll(children);
        // Recurses depth-first through account children. A cycle in parent links would not
        // terminate. Model children are added only at each level, not recursed into.
        for (Account nextChild : children) {
            out.addAll(collectChildren(nextChild));
        }
        final List<Account> models = holder.getModelChildren(parent);
        if (!isEmptyList(models)) {
            out.addAll(models);
        }
        return out;
    }

    private static boolean isSameAccount(Account account1, Account account2) {
        return account1 == null ? account2 == null : account1.equals(account2);
    }

    /** Merges the passed data into this holder, see merge. */
    public void update(AllocationDataHolder source) {
        merge(source);
    }

    /** Cleans the data as the mode asks, see cleanup. */
    public void clean(CleanupMode mode) {
        cleanup(mode);
    }

    public Account defaultAccount() {
        return getDefaultAccount();
    }

    public List<AllocationDetailsHolder> entries() {
        return getDetails();
    }

    public List<Account> accounts() {
        return getAllocations();
    }

    public List<Account> accountList() {
        return getAllocations();
    }

    /** The details of the given allocation type, each as a node. */
    public List<AllocationNode> nodes(AllocationNode.Type type) {
        final List<AllocationNode> out = new ArrayList<AllocationNode>();
        for (AllocationDetailsHolder next : getDetailsByType(type.allocationType())) {
            out.add(new AllocationNode(next));
        }
        return out;
    }

    public static Account find(String input, AllocationNode.Field field) {
        return resolveAllocation(input, field.searchMode());
    }

    public static Account findAccount(String id) {
        return findAllocation(id);
    }

    public boolean isSelectable(Account account) {
        return isAllowed(account);
    }

    public AllocationDataRequestManager getDataManager() {
        return observer;
    }

    /**
     * The primary chooser is offered when there is more than a single account; the secondary one
     * when the current account has sub-accounts or models.
     */
    public boolean hasChooser(ChooserType chooserType) {
        if (chooserType == ChooserType.PRIMARY_CHOOSER) {
            return !isSingleAccount();
        }
        final Account current = getAppContext().getCurrentAccount();
        return current != null && (!isEmptyList(getAccountChildren(current)) || !isEmptyList(getModelChildren(current)));
    }

    /** The first group allocation received, or null when the user has no groups. */
    public AllocationDetailsHolder getGroup() {
        final List<AllocationDetailsHolder> groups = getDetailsByType(AllocationType.GROUP);
        return groups.isEmpty() ? null : groups.get(0);
    }

    /** True once allocation details have been received. */
    public boolean isLoaded() {
        return !details.isEmpty();
    }

    public boolean isAllocationsReady() {
        return isLoaded();
    }

    /** Allocation is offered when there is more than a single account. */
    public boolean isAllocationEnabled() {
        return !isSingleAccount();
    }

    public AllocationDataRequestManager getRequestManager() {
        return observer;
    }

    /** Loads models through the request manager of this holder. */
    public ModelsLoader modelsLoader() {
        return new ModelsLoader(observer);
    }

    public List<AllocationDetailsHolder> getSelectedDetails() {
        return getCurrentAccountDetails();
    }

    public List<Account> getSubAccounts(Account parent) {
        return getAccountChildren(parent);
    }

    /** The current account followed by all of its children. */
    public static List<Account> getAllAllocations() {
        final List<Account> out = new ArrayList<Account>();
        final Account current = getAppContext().getCurrentAccount();
        if (current != null) {
            out.add(current);
            out.addAll(getCurrentAccountChildren());
        }
        return out;
    }

    public List<Account> getAllocations() {
        return getFilteredAllocations(Collections.<String>emptyList());
    }

    private List<Account> getFilteredAllocations(List<String> codes) {
        final List<Account> out = new ArrayList<Account>();
        // In id mode, allocations come from allowed-type details, where ALL matches details
        // of any type. Otherwise only the root accounts are returned.
        if (getAppContext().getReadOnlyState().isIdMode()) {
            for (AllocationDetailsHolder nextDetails : new ArrayList<AllocationDetailsHolder>(details)) {
                if (!isEmptyList(codes)) {
                    AllocationDetailsHolder filtered = nextDetails.filterByAllocIds(codes);
                    if (!isEmptyList(filtered.getAccounts())) {
                        out.addAll(filtered.getAccounts());
                    }
                    continue;
                }
                if (allowedTypes.contains(nextDetails.getType()) || allowedTypes.contains(AllocationType.ALL)) {
                    out.addAll(nextDetails.getAccounts());
                }
            }
        }else {
            out.addAll(rootAllocations);
        }
        return out;
    }
    
    public boolean isSingleAccount() {
        // A single account means at most one root and at most one allocation in total.
        return !hasMultipleRoots() && getAllocations().size() <= 1 && rootAllocations.size() <= 1;
        		
    }
    
    /**
     * Checks visibility of the allocation box depending on number of available allocations for current user.
     * 
     * @return true if allocation box has to be shown.
     */
    public boolean checkAllocation(DisplayMode displayMode) {
        return checkAllocation(displayMode, Collections.<String>emptyList());
    }
    
    /**
     * Checks visibility of the allocation box depending on number of available allocations for current user.
     * 
     * @param modelCodes model account codes to filter. Can be empty.
     * 
     * @return true if allocation box has to be shown.
     */
    public boolean checkAllocation(DisplayMode displayMode, final List<String> modelCodes) {
        boolean out = true;
        if (isSingleAccount()) {
            if (displayMode.showsGroupHeaders()) {
                final List<Account> accounts = new ArrayList<Account>(getAccountChildren(defaultAccount));
                accounts.addAll(getModelChildren(defaultAccount));
                // With group headers, the box shows when the default account has children and no
                // codes are given, or when some child's display key is among the codes.
                if (!isEmptyList(modelCodes) || isEmptyList(accounts)) {
                    out = false;
                    for (Account nextAccount: accounts) {
                        if (modelCodes.contains(nextAccount.getDisplayKey())) {
                            out = true;
                            break;
                        }
                    }
                }
            }else {
                out = false;
            }
        }
        return out;
    }
    
    /**
     * Checks if the single default account has no account sub-allocations
     * but carries the allocation marker.
     * 
     * @return false if the default account is not known.
     */
    public boolean hasSubAllocMarker() {
        boolean out = false;
        if (isSingleAccount()) {
            Account single = defaultAccount;
            if (single == null) {
                logFailure("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
            }else if (isEmptyList(getTypeChildren(single, AllocationType.ACCOUNT))) {
                out = single.hasAllocation();
            }
        }
        return out;
    }

    /**
     * @return true if the single default account has model sub-allocations.
     */
    public boolean hasModelAllocation() {
        boolean out = false;
        if (isSingleAccount()) {
            if (defaultAccount == null) {
                logFailure("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
            }else {
                out = !isEmptyList(getTypeChildren(defaultAccount, AllocationType.MODEL));
            }
        }
        return out;
    }
    
    /**
     * @return true if  allocation has multiple roots available for current user.
     */
    public boolean hasMultipleRoots() {
        return rootAllocations.size() > 1;
    }
    
    public static Account getAllocationByName(final String id) {
        return resolveAllocation(id,
                getAppContext().getReadOnlyState().isIdMode()
                ? SearchMode.ID
                : SearchMode.NAME);
    }
    
    public static Account resolveAllocation(final String input, final SearchMode mode) {
        Account out = null;
        if (!isEmptyText(input)) {
            // "All" is matched first. Otherwise an unknown input becomes a new Account using the
            // input as both id and name, so the result is null only for empty input.
            if (equalsIgnoreEmpty(Account.ALL.getAllocId(), input)) {
                out = Account.ALL;
            }else {
                out = searchAllocation(input, mode);
                if (out == null) {
                    // unknown account
                    // return input as ID
                    out = new Account(input, input);                    
                }
            } 
        }
        return out;
    }
        
    public static Account findAllocationByKey(String key) {
        return searchAllocation(key,
                getAppContext().getReadOnlyState().isIdMode()
                ? SearchMode.ID
                : SearchMode.NAME);
    }
    
    public static Account findAllocationByName(String key) {
        return searchAllocation(key, SearchMode.NAME);
    }

    /**
     * Searches for allocation details holders (group or account)
     * @param allocationKey alloc ID or name
     * @param mode defines searching mode
     * 
     * @return matching allocation details holder or null
     */
    private static Account searchAllocation(final String allocationKey, SearchMode mode) {
        Account out = null;
        if (equalsIgnoreEmpty(Account.ALL.getAllocId(), allocationKey)) {
            out = Account.ALL;
        }else {
            AllocationDataHolder holder = getAppContext().getAllocationHolder();
            if (holder != null && !isEmptyText(allocationKey)) {
                for (AllocationDetailsHolder nextDetails : holder.getDetails()) {
                    // Each details is searched by id first, then by name if it has
                    // sub-allocations. The first match in details order wins.
                    if ((out = nextDetails.findAccountById(allocationKey, mode)) == null) {
                        if (nextDetails.hasSubAllocations() 
                            && (out = nextDetails.findAccountByName(allocationKey, mode)) != null) {
                                return out;
                        }
                    }else {
                        return out;
                    }
                } 
            }
	    }
        return out;
    }
    
    /**
     * Queries allocations of the global allocation holder.
     * 
     * @param search bit flags selecting the source list and the extra processing
     * 
     * @return non-null list of matched accounts.
     */
    public static List<Account> queryAllocations(long search ) {
        return queryAllocations(search, null);
    }
        
    /**
     * Flags: 2 - available allocations, 4 - groups, 8 - all non-group allocations,
     * otherwise filtered allocations; 16 - remove "All" account, 32 - insert "All" account,
     * 64 - insert matching accounts.
     */
    public static List<Account> queryAllocations(long search, List<String> codes) { 
        AllocationDataHolder holder = getAppContext().getAllocationHolder();
        List<Account> out = new ArrayList<Account>();
        if (holder != null) {
            // Flags 2, 4 and 8 are exclusive and checked in that order, for example 6 acts as 2.
            // Flags 16, 32 and 64 apply afterwards in that order, so an "All" added by 32 is never
            // removed by 16.
            if ((search & 2L) == 2L) {
                out.addAll(holder.getAllocationsFor(codes));
            }else if ((search & 4L) == 4L) {
                out.addAll(holder.findGroupAllocation(codes));
            }else if ((search & 8L) == 8L) {
                out.addAll(holder.collectAllocations(codes));
            }else {
                out.addAll(holder.getFilteredAllocations(codes));
            }
            if ((search & 16L) == 16L) {
                removeInactive(out);
            }
            if ((search & 32L) == 32L) {
                addDefaultAccount(out);
            }
            if ((search & 64L) == 64L) {
                // Matching accounts are appended without a duplicate check.
                addMatchingAccounts(out, codes);
            }
        }
        return out;
    }
        
    /**
     * Populates passed accounts list with matching accounts.
     */

    private static void addMatchingAccounts(final List<Account> accounts, final List<String> query) {
        List<AllocationDetailsHolder> details = getAppContext().getAllocationHolder()
            .getDetailsByType(AllocationType.ACCOUNT);
        AllocationDetailsHolder accountsHolder = !isEmptyList(details) ? details.get(0) : null;
        List<Account> allAccounts = accountsHolder != null ? accountsHolder.getAllAccounts() : null;
        if (!isEmptyList(allAccounts)) {
            if (isEmptyList(query)) {
                accounts.addAll(allAccounts);
            }else {
                for (Account nextAccount : allAccounts) {
                    if (query.contains(nextAccount.getDisplayKey())) {
                        accounts.add(nextAccount);
                    }
                }
            }
        }
    }
    
    /**
     * Removes "All" account from the results list unless it is enabled
     */
    private static void removeInactive(List<Account> accounts) {
        if (!isEmptyList(accounts)) {
            if (!getAppContext().getSnapshotHolder().isAllAccountsEnabled()) {
                Account remove = null;
                for(Account next : accounts) {
                    if (next.isAllAccounts()) {
                        remove = next;
                        break;
                    }
                }
                if (remove != null) {
                    accounts.remove(remove);
                }
            }
        }
    }

    /**
     * @param accounts at least one account should exist, otherwise nothing added to this list.
     * @return Account representing "All" allocation for current account or null
     * */
   private static Account addDefaultAccount(List<Account> accounts) {
        Account out = null;
        // "All" is added only to a non-empty list and only when all-accounts is enabled, an
        // account is selected and allocation is not disabled in the settings.
        if (!isEmptyList(accounts) && isAllocationStored()) {
            if (!accounts.contains(Account.ALL)) {
                accounts.add(Account.ALL);
            }
            out = Account.ALL;
        }
        return out;
    }

    /**
     * Checks if current app account has account allocation stored
     * @return true if the account has allocation setting stored
     */
    public static boolean isAllocationStored() {
        boolean out = false;
        if (TradingControl.getInstance().getSnapshotHolder().isAllAccountsEnabled()) {
            if (getAppContext().isAccountSelected()) {
                PersistentSettings persistentSettings = UserPersistentStorage.getSettings();
                if (persistentSettings != null) {
                    out = !persistentSettings.isAllocationDisabled();
                }
            }
        }
        return out;
    }
}
