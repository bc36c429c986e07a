/*
 * Shows the watchlist library page with a TabLayout above it and ties it to a shared subscription.
 * createSubscription reuses the subscription registered under the library key, or creates one, and
 * gives it the watchlist source from the fragment arguments for its handshake. The host activity
 * calls clearTabs and setTabs on the UI thread. Selecting a tab sends the tab's code to the web
 * app as a header action.
 */
package atws.activity.ccpcloud;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.watchlist.WatchlistStorage;

import java.util.ArrayList;

public class WatchlistLibraryWebAppFragment extends WebDrivenFragment<WatchlistLibraryWebAppSubscription> {
    /**
     * Assigned in createView, so clearTabs and setTabs must only run after the view is created.
     */
    private TabLayout tabLayout;

    @Override
    protected WebDrivenSubscription createSubscription(Bundle args) {
        // An existing subscription registered under WatchlistLibraryKey is reused; a fresh one
        // is created only when none exists.
        WebDrivenSubscription res = (WebDrivenSubscription) lookupModel(AppRegistry.WatchlistLibraryKey);
        WatchlistLibraryWebAppSubscription child = res != null ? (WatchlistLibraryWebAppSubscription) res : new WatchlistLibraryWebAppSubscription();
        Bundle fragmentProperties = getArguments();
        // tab stays null when there are no arguments or the key is missing; the handshake then
        // reports "USER".
        WatchlistStorage.WatchlistSource tab = fragmentProperties != null ? (WatchlistStorage.WatchlistSource) fragmentProperties.getSerializable("atws.activity.ccp_cloud.watchlist.tab") : null;
        // On a reused subscription this overwrites the source, so the most recently created
        // fragment decides which tab the handshake requests.
        child.addChild(tab);
        return child;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.watchlist_library;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = super.createView(inflater, container, savedInstanceState);
        tabLayout = (TabLayout) res.findViewById(R.id.tabs);
        // Only a new selection sends a code; reselecting the current tab sends nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ((WatchlistLibraryWebAppSubscription) getSubscription()).sendHeaderAction((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return res;
    }

    public void clearTabs() {
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.GONE);
    }

    public void setTabs(ArrayList<WatchlistLibraryWebAppSubscription.HeaderItem> actions) {
        // More than two tabs scroll and up to two share the width, e.g. 3 items give
        // MODE_SCROLLABLE and 2 give MODE_FIXED.
        tabLayout.setTabMode(actions.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        for (WatchlistLibraryWebAppSubscription.HeaderItem a : actions) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(a.getText());
            // The tag carries the code that onTabSelected sends back to the web app.
            tab.setTag(a.getCode());
            tabLayout.addTab(tab, a.isSelected());
        }
        // The bar is shown only once it is filled; clearTabs hides it again.
        tabLayout.setVisibility(View.VISIBLE);
    }
}
