/*
 * Quotes screen for a temporary search page. It has no options menu and no search action, a
 * back-arrow title whose navigation tap acts as Back, and a QuotesSearchFragment built from the
 * launching intent's extras.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import atws.activity.base.DialogFragmentHost;
import atws.app.R;
import atws.shared.activity.pageconfig.PageConfigMenuItem;

import java.util.List;

public class QuotesSearchActivity extends QuotesActivity<QuotesSearchModel> {

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    protected void openSearch() {

    }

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
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        View rootContainer = findViewById(R.id.header_label);
        if (rootContainer != null) {
            // Removes any background from the header label when the layout has one.
            rootContainer.setBackgroundDrawable(null);
        }
    }

    @Override
    protected DialogFragmentHost createFragment() {
        QuotesSearchFragment fragment = new QuotesSearchFragment();
        // The extras become the fragment's arguments, which QuotesSearchModel.loadArguments reads
        // for the page name and contracts.
        fragment.setArguments(getIntent().getExtras());

        return fragment;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The title names the search page, which exists once the fragment was created on start
        updateTitle();
    }

    @Override
    protected boolean hasOptionsMenu() {
        return false;
    }

}
