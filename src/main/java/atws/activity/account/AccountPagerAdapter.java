/*
 * Feeds a ViewPager with one page per entry of AccountType.ALL_TYPES. Each page is a list backed
 * by its own AccountTableAdapter, which the constructor creates up front and keeps for the
 * adapter's lifetime. instantiateItem inflates a page and registers a DataSetObserver that redraws
 * the page's footer of allocation position names and its type-and-account label; destroyItem
 * unregisters that observer. The listener installed by setViewPager unbinds the previous table,
 * points the activity's AccountSubscriptions at the new type and its saved position, then binds
 * the new table. currentPage tracks the bound table, and setActive acts only on it.
 */
package atws.activity.account;

import app.allocation.AllocationAccounts;

import android.database.DataSetObserver;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.account.AccountSummaryItem;
import atws.shared.activity.account.AccountTableAdapter;
import atws.shared.activity.account.ValueListAdapter;
import atws.shared.dialog.ConfirmationRegistry;

import app.accountdata.AccountType;

import java.util.List;

public class AccountPagerAdapter extends PagerAdapter {
    private final AccountActivity activity;
    /**
     * Index of the table currently bound; onPageSelected overwrites it last, so until then it
     * still names the page to unbind.
     */
    private int currentPage;
    private AccountSummaryItem account;
    /**
     * Both arrays are indexed by page position; an observer slot is null while its page is not
     * instantiated.
     */
    private AccountTableAdapter[] rows;
    private DataSetObserver[] observers;

    public AccountSummaryItem getAccount() {
        return account;
    }

    public AccountPagerAdapter(AccountActivity baseActivity, AccountSummaryItem account) {
        activity = baseActivity;
        this.account = account;
        this.rows = new AccountTableAdapter[AccountType.ALL_TYPES.length];
        this.observers = new DataSetObserver[AccountType.ALL_TYPES.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new AccountTableAdapter(baseActivity, baseActivity.getWindow().getDecorView(), this.account, new ValueListAdapter(), R.layout.account_row_new);
            // With a null starting account, the first non-null selected item becomes the account,
            // and every table created after that receives it, since this.account is what each
            // constructor call gets.
            if (this.account == null) {
                this.account = rows[i].getSelectedItem();
            }
        }
    }

    /**
     * Runs from the page observer on every change, so it must be repeatable: it reuses the footer
     * found by id inside the list, refills it from the selected item's position list and rewrites
     * the label.
     */
    private void updateFooter(AccountTableAdapter adapter, ListView listView, TextView textView) {
        AccountSummaryItem item = adapter.getSelectedItem();
        List<AllocationAccounts.AllocationAccount> positionList = item.getPositionList();

        ViewGroup footer = listView.findViewById(R.id.account_data_footer_container);
        if (!LogUtils.isEmptyCollection(positionList)) {
            if (footer == null) {
                footer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.account_data_footer, null);
                listView.addFooterView(footer);
            } else {
                footer.setVisibility(View.VISIBLE);
            }
            footer.removeAllViews();

            for (AllocationAccounts.AllocationAccount position : positionList) {
                TextView footerCard = (TextView) activity.getLayoutInflater().inflate(R.layout.account_data_footer_item, null);
                CharSequence positionName = position.getName();
                // A non-empty name is looked up as a confirmation message id and shows that
                // message's label when found, else the alias; an empty name shows the alias
                // directly.
                if (LogUtils.isNotEmptyText(positionName)) {
                    ConfirmationRegistry.ConfirmationMessage confirmationMessage = ConfirmationRegistry.getById(positionName.toString());
                    positionName = confirmationMessage != null ? confirmationMessage.getLabel() : position.getAlias();
                } else {
                    positionName = position.getAlias();
                }
                footerCard.setText(positionName);
                footer.addView(footerCard);
            }
        } else if (footer != null) {
            footer.setVisibility(View.GONE);
        }

        // For a type code abc and account id U1 the label reads ABC U1, and with an empty id just
        // ABC; a null type leaves the label unchanged.
        AccountType accountType = item.getDataType();
        if (accountType != null) {
            String accountDisplay = accountType.getCode().toUpperCase();
            String accountId = item.getAccountId();
            if (LogUtils.isNotEmptyText(accountId)) {
                accountDisplay += " " + accountId;
            }
            textView.setText(accountDisplay);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position2) {
        final AccountTableAdapter adapter = rows[position2];
        final View page = View.inflate(container.getContext(), R.layout.account_page, null);
        final ListView listView = page.findViewById(R.id.account_list);
        final TextView textView = page.findViewById(R.id.column_0);
        // Starts as the page's own type code; the first updateFooter call below may replace it
        // with the selected item's type and id.
        textView.setText(AccountType.ALL_TYPES[position2].getCode().toUpperCase());
        // Before KitKat a ListView accepts footers only before an adapter is set, so a hidden
        // footer is added here that updateFooter later finds by id and reuses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ViewGroup contSection = listView.findViewById(R.id.account_data_footer_container);
            if (contSection == null) {
                contSection = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.account_data_footer, null);
                listView.addFooterView(contSection);
                contSection.setVisibility(View.GONE);
            }
        }
        listView.setAdapter(adapter);
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onInvalidated() {
                updateFooter(adapter, listView, textView);
            }

            @Override
            public void onChanged() {
                updateFooter(adapter, listView, textView);
            }
        };
        // The observer is kept per position and unregistered again in destroyItem.
        adapter.registerDataSetObserver(dataSetObserver);
        observers[position2] = dataSetObserver;
        // Called once by hand so the footer and label reflect current data before any change is
        // reported.
        dataSetObserver.onInvalidated();

        LinearLayout column_1_multiple = page.findViewById(R.id.column_1_multiple);
        column_1_multiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at instantiation, so the click always toggles the
                // table of its own page.
                rows[position2].toggleMultiple();
                activity.getContract();
            }
        });
        View findViewById = page.findViewById(R.id.column_1);
        ViewSwitcher switcher = page.findViewById(R.id.viewSwitcher);
        container.addView(page);
        adapter.bindViews(switcher, column_1_multiple, findViewById);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The table stays in rows for when the page is recreated; only its views and observer are
        // released, so the removed page is no longer updated.
        rows[position].clearViews();
        if (observers[position] != null) {
            rows[position].unregisterDataSetObserver(observers[position]);
            observers[position] = null;
        }
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return AccountType.ALL_TYPES[position].getCode();
    }

    public void setViewPager(ViewPager viewPager) {
        // Resets currentPage to 0 without binding any table; binding waits for setActive or a page
        // change.
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        currentPage = 0;
    }

    /**
     * The table of the page shown reads the model while the screen is active; otherwise it keeps
     * the rows it shows.
     */
    void setActive(boolean active) {
        if (active) {
            rows[currentPage].bind();
        } else {
            rows[currentPage].unbind();
        }
    }

    public AccountTableAdapter getRow(int position) {
        return rows[position];
    }

    public void refresh() {
        for (int i = 0; i < rows.length; i++) {
            rows[i].releasePendingDisclaimer();
        }
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Unbinds before currentPage is overwritten at the end, since it still holds the old
            // page.
            rows[currentPage].unbind();
            AccountTableAdapter adapter = rows[position];
            AccountType type = AccountType.ALL_TYPES[position];
            // The cast needs the activity's default state to be an AccountSubscriptions; the saved
            // list position for this type, 0 when unknown, reaches the table before the model's
            // data type is switched and the table is bound.
            AccountSubscriptions subscriptions = (AccountSubscriptions) activity.getDefaultState();
            adapter.isInViewPort(subscriptions.getPosition(type));
            subscriptions.setContract(type);
            adapter.bind();
            currentPage = position;
        }

    }
}
