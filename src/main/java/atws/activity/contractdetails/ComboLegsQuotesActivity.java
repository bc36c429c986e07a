/*
 * Hosts ComboLegsQuotesFragment as a stripped-down quotes screen: search, the options menu,
 * page-config items and the title are turned off, and the nav button simply goes back. The
 * intent's extras become the fragment's arguments, which is how the caller's leg conids and combo
 * key reach the fragment.
 */
package atws.activity.contractdetails;

import android.view.Menu;
import android.view.View;

import atws.activity.base.DialogFragmentHost;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.R;
import atws.shared.activity.pageconfig.PageConfigMenuItem;

import java.util.List;

public class ComboLegsQuotesActivity extends QuotesActivity<QuotesSubscription> {

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    protected void openSearch() {}

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        return null;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onNavMenuClick(View seleted) {
        onBackPressed();
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected DialogFragmentHost createFragment() {
        ComboLegsQuotesFragment fragment = new ComboLegsQuotesFragment();
        // The fragment reads its leg list and combo key from these arguments in releaseLifecycle
        // and loadPages; without them the page has no legs.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        // Refreshes the title on every resume, after the base resume work has run.
        updateTitle();
    }

    @Override
    protected boolean hasOptionsMenu() {
        return false;
    }

}
