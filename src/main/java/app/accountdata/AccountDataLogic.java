/*
 * Fetches account data of a chosen type through TradingControl and converts each returned column
 * node into a RowList of AccountColumn key/value rows. It keeps one AccountData per AccountType
 * inside AccountDataStore, which is the view's row provider. selectType switches the store's
 * selection, shows a loading title, then after a 500 ms delay fetches the pending or current
 * account through loadAccount. Callbacks drop results for an account that has since been replaced,
 * and listeners hear loading and type changes. When the trading account changes, every cached type
 * is reset to a placeholder and the current type is reloaded with its selected column name.
 */
package app.accountdata;

import android.os.Handler;

import app.LogUtils;
import app.ObjectVector;
import app.StringVector;
import app.allocation.Account;
import app.allocation.AccountChangeListener;
import accounts.AccountDataCallback;
import app.allocation.AccountNode;
import app.allocation.AllocationAccounts;
import app.i18n.AppStrings;
import app.rows.RowList;
import app.rows.RowModel;
import app.rows.RowProvider;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AccountDataLogic {
    private final AccountDataView view;
    private final AccountDataStore store;
    private final RowModel presenter;
    private Account account;
    /**
     * Delay in milliseconds between selectType and the data request it schedules; a newer
     * selectType within this window cancels the older request.
     */
    protected final long retryDelayMs = 500;
    private Handler handler;
    private Runnable refreshTask;
    /**
     * When true, loadAccount keeps the column index the previous data of the same type had, as
     * long as that index still exists in the new response.
     */
    private final boolean restoreProgress;
    private final AccountChangeListener accountListener =  new AccountChangeListener() {
        // The selected name is read before refresh() because refresh replaces the selected data
        // with a placeholder whose only column is the translated UNKNOWN title. The type is
        // unchanged, so selectType reloads it and reselects that name.
        @Override
        public void onAccountChanged(Account newAccount) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    String selectedName = store.getSelected().getSelectedName();
                    refresh();
                    selectType(store.getSelectedType(), selectedName);
                }
            });
        }
    };

    /**
     * view.getScreen() must return an AccountDataStore or the cast throws. new Handler() binds to
     * the calling thread's Looper, so this must run on a thread that has one.
     */
    public AccountDataLogic(AccountDataView view, boolean restoreLastSelection) {
        this.restoreProgress = restoreLastSelection;
        this.view = view;
        this.store = (AccountDataStore) this.view.getScreen();
        this.presenter = this.view.getPresenter();
        this.handler = new Handler();
    }

    private TradingControl getManager(){
        return TradingControl.getInstance();
    }

    /**
     * Column titles of the selected data, in the same order as the columns' row lists.
     */
    public StringVector getHeaders() {
        return store.getSelected().getData();
    }

    public List<AllocationAccounts.AllocationAccount> getItems() {
        return store.getSelected().getItems();
    }

    public String getTitle() {
        return store.getSelected().getTitle();
    }

    public void selectIndex(int index) {
        store.getSelected().setSelectedIndex(index);
    }

    public int getSelectedIndex() {
        return store.getSelected().getSelectedIndex();
    }

    public AccountType getSelectedType() {
        return store.getSelected().getType();
    }

    /**
     * Listeners are stored in the store's list and are called in order of registration; adding the
     * same listener twice makes it fire twice.
     */
    public void select(AccountListener select) {
        store.listeners.add(select);
    }

    public void select(AccountType type) {
        selectType(type, null);
    }

    public void addListener(AccountListener listener) {
        select(listener);
    }

    public void removeListener(AccountListener listener) {
        deselect(listener);
    }

    public void deselect(AccountListener select) {
        store.listeners.remove(select);
    }

    public interface AccountListener {

        void onLoadingChanged(boolean b);

        void onTypeChanged(AccountType type);
    }

    /**
     * Holds the parallel vectors data (column titles) and rowValues (one RowList per column),
     * which share indexes; selectedIndex picks which column's rows getRows returns. The size
     * argument only sets the initial capacity, so a data object made with size 1 can still take
     * more columns.
     */
    public static class AccountData extends RowProvider {
        private final AccountType type;
        private final StringVector data;
        private final ObjectVector rowValues;
        private final List<AllocationAccounts.AllocationAccount> items = new ArrayList<>();
        private String title;
        private int selectedIndex = 0;

        public AccountData(int size, AccountType type) {
            this.type = type;
            this.data = new StringVector(size);
            this.rowValues = new ObjectVector(size);
        }

        public StringVector getData() {
            return data;
        }

        public AccountType getType() {
            return type;
        }

        public List<AllocationAccounts.AllocationAccount> getItems() {
            return items;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void addColumn(String colName, RowList rows) {
            data.add(colName);
            rowValues.add(rows);
        }

        public void setItems(List<AllocationAccounts.AllocationAccount> accounts) {
            items.clear();
            items.addAll(accounts);
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        /**
         * Returns the title at selectedIndex, which is the name that selectByName later looks up
         * to restore the same column.
         */
        public String getSelectedName() {
            return data.getString(selectedIndex);
        }

        /**
         * Picks the first column whose title equals the name exactly. Example: titles
         * ["Cash","Total"] with "Total" sets index 1 and returns true. With no match the index is
         * left unchanged and the method returns false.
         */
        public boolean selectByName(String selectedName) {
            boolean selected = false;
            for (int i = 0; i < data.size(); i++) {
                if(data.getString(i).equals(selectedName)){
                    this.selectedIndex = i;
                    selected = true;
                    break;
                }
            }
            return selected;
        }

        @Override
        public RowList getRows() {
            return (RowList) rowValues.get(selectedIndex);
        }
    }

    /**
     * Caches one AccountData per AccountType and exposes the rows of the selected one. AccountType
     * does not override equals or hashCode, so cache keys match by instance, which means the
     * static type constants.
     */
    public static class AccountDataStore extends RowProvider {
        private final static RowList EMPTY_ROWS = new RowList();
        private final List<AccountListener> listeners = new ArrayList<>();

        private final Hashtable cache = new Hashtable();
        private AccountData selected;

        /**
         * loadDefaults runs while selected is still null, so the first placeholder stored
         * (BALANCE) becomes selected. The next line then replaces it with the placeholder of the
         * requested type, or with null if that type is not among the four defaults.
         */
        public AccountDataStore(AccountType type) {
            loadDefaults();
            this.selected = (AccountData) cache.get(type);
        }

        public AccountType getSelectedType() {
            return selected.getType();
        }

        @Override
        public RowList getRows() {
            return selected.getRows();
        }

        private AccountData getSelected(){
            return selected;
        }

        private void loadDefaults() {
            store(createPlaceholder(AccountType.BALANCE_TYPE));
            store(createPlaceholder(AccountType.FUTURES_TYPE));
            store(createPlaceholder(AccountType.MARGIN_TYPE));
            store(createPlaceholder(AccountType.KEY_TYPE));
        }

        /**
         * The cache entry is always replaced, but selection changes only when nothing is selected
         * yet or the data has the selected type. The return value tells callers whether the new
         * data is the one now on screen, so they notify the presenter only then.
         */
        public boolean store(AccountData data) {
            this.cache.put(data.getType(), data);
            if ((selected == null) || selected.getType() == data.getType()) {
                selected = data;
                return true;
            }
            return false;
        }

        private AccountData getCached(AccountType type) {
            return (AccountData) cache.get(type);
        }

        /**
         * Listeners are told of the type after the selection has already been swapped, so
         * getSelectedType and getRows inside onTypeChanged already reflect the new type.
         */
        public void select(AccountType type) {
            selected = (AccountData) cache.get(type);
            notifyTypeChanged(type);
        }

        protected void notifyTypeChanged(AccountType type) {
            for (AccountListener l : listeners) {
                l.onTypeChanged(type);
            }
        }

        protected void notifyLoading(boolean started) {
            for (AccountListener l : listeners) {
                l.onLoadingChanged(started);
            }
        }

        /**
         * Every placeholder shares the static EMPTY_ROWS list, so callers that test
         * cached.getRows().isEmpty() treat a placeholder as having no loaded data.
         */
        public static AccountData createPlaceholder(AccountType type) {
            final AccountData data = new AccountData(1, type);
            data.addColumn(AppStrings.translate(AppStrings.UNKNOWN), EMPTY_ROWS);
            return data;
        }

        /**
         * Used when the server returns no columns: a single row whose key and value are both the
         * given title.
         */
        public static AccountData createSingleRow(AccountType type, String title) {
            final AccountData data = new AccountData(1, type);
            final RowList rows = new RowList();
            rows.add(new AccountColumn(title, title));
            data.addColumn(AppStrings.translate(AppStrings.UNKNOWN), rows);
            return data;
        }
    }

    /**
     * Any previous subscription is dropped first, so the account listener is registered once per
     * loaded account. The type is taken from the store at request time and used throughout the
     * callback, even if the user switches type before it returns.
     */
    public void loadAccount(final String selectedName, final Account account) {
        if (this.account != null) {
            unsubscribe();
        }

        this.getManager().addListener(accountListener);

        final TradingControl manager = TradingControl.getInstance();
        this.account = account;
        final AccountType type = store.getSelectedType();
        if (account != null) {
            manager.loadAccountData(account, type.getCode(), new AccountDataCallback() {
                @Override
                public void onFailure(final String message) {
                    // The identity check drops callbacks for an account that was replaced by a
                    // later loadAccount or cleared by unsubscribe.
                    if (account == AccountDataLogic.this.account) {
                        LogUtils.logFailure("AccountScreen.fail(): " + message);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                presenter.setText(presenter.getEmptyMessage());
                                presenter.notifyAdded();
                                view.showError(message);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(final AllocationAccounts response) {
                    if (account == AccountDataLogic.this.account) {
                        final ObjectVector columns = response.getRows();
                        // With no columns, a one-row AccountData titled with the presenter's
                        // current title is cached for the type. The presenter and loading
                        // listeners are updated only if that type is still the selected one.
                        if (columns.isEmpty()) {
                            LogUtils.logFailure("Account data colums are empty for type=" + type.getCode());
                            String title = presenter.getTitle();
                            boolean added = store.store(AccountDataStore.createSingleRow(type, title));
                            if (added) {
                                presenter.setText(title);
                                presenter.notifyAdded();
                                store.notifyLoading(false);
                            }
                        } else {
                            // Loading is marked started here and ended once the data is stored.
                            store.notifyLoading(true);
                            final AccountData cached = store.getCached(type);
                            final AccountData data = new AccountData(columns.size(), type);
                            if (restoreProgress) {
                                // The index is restored only if it still fits the new column
                                // count. Example: a cached index of 3 with 3 columns returns is
                                // out of range, so the new data keeps index 0.
                                if (cached != null && cached.getSelectedIndex() < columns.size()) {
                                    data.setSelectedIndex(cached.getSelectedIndex());
                                }
                            }
                            for (int i = 0; i < columns.size(); i++) {
                                AccountNode column = (AccountNode) columns.elementAt(i);
                                ObjectVector attributes = column.getChildren();
                                RowList rows = new RowList(attributes.size());
                                for (int j = 0; j < attributes.size(); j++) {
                                    Message2 attribute = (Message2) attributes.elementAt(j);
                                    final String key = FixTags.genericAttributeName.getValue(attribute);
                                    final String value = FixTags.genericAttributeValue.getValue(attribute);
                                    rows.add(new AccountColumn(key, value));
                                }
                                final String title = column.getTitle();
                                data.addColumn(title, rows);
                                // Without a restored selection, default to the first "Total" column
                                if ((!restoreProgress || cached == null || cached.getRows().isEmpty()) && data.getSelectedIndex() == 0) {
                                    // This runs only while the index is still 0, so once a later
                                    // column has been chosen it is kept. Example: titles
                                    // ["Cash","Total USD","Total EUR"] end at index 1. With
                                    // ["Total A","Total B"], index 0 is set first, still equals 0,
                                    // so "Total B" moves it to 1.
                                    if (LogUtils.isNotEmpty(title) && title.indexOf("Total") > -1) {
                                        data.setSelectedIndex(i);
                                    }
                                }
                            }
                            // A matching selected name overrides both the restored index and the
                            // Total default; an unknown name leaves them as they are.
                            if (selectedName != null) {
                                data.selectByName(selectedName);
                            }
                            data.setItems(response.getAccounts());
                            data.setTitle(response.getTitle());
                            // The new data is cached even if another type is now selected, so
                            // switching back shows it. The presenter is notified only when this
                            // type is on screen, while listeners always get loading=false.
                            boolean added = store.store(data);
                            if (added) {
                                presenter.notifyAdded();
                            }
                            store.notifyLoading(false);
                        }
                    }
                }
            });

        }
    }

    /**
     * The store swaps the selection and notifies listeners immediately, while the data request
     * waits for retryDelayMs. Removing the previous refreshTask means that after rapid switches
     * only the last type is fetched. The presenter shows the type's "Loading …" title until data
     * arrives.
     */
    public void selectType(final AccountType type, final String selectedName) {
        store.select(type);
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        presenter.setText(type.getTitle());
        presenter.notifyAdded();

        refreshTask = new Runnable() {
            @Override
            public void run() {
                final TradingControl sharedManager = TradingControl.getInstance();
                // A pending account takes precedence over the current one; if neither exists,
                // nothing is requested and only a failure is logged.
                Account account = sharedManager.getPendingAccount();
                if (account == null) {
                    account = sharedManager.getAccount();
                }
                if(account != null) {
                    loadAccount(selectedName, account);
                } else {
                    LogUtils.logFailure(String.format("AccountDataLogic.subscribeForAccountData for [%s, %s] since account is null.", type != null ? type.getLabel() : "", selectedName));
                }
            }
        };
        handler.postDelayed(refreshTask, retryDelayMs);
    }

    /**
     * Replaces every type's cached data with its placeholder, discarding loaded columns and saved
     * column indexes. The selected entry becomes the placeholder of the same type.
     */
    public void refresh() {
        store.loadDefaults();
    }

    /**
     * Clearing account makes any in-flight loadAccount callback fail its identity check and be
     * ignored.
     */
    public void unsubscribe() {
        getManager().removeListener(accountListener);
        account = null;
    }
}
