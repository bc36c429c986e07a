/*
 * Binds a TabLayout of chart time keys and a refresh button to a ChartLoadCallback. Selecting a
 * tab sends the tab's tag key to onLabelSelected, and the button calls onSettingsRequested.
 * setTabs runs later on the UI thread and either rebuilds the tabs when the key list changed or
 * only restores the selection. While it edits tabs it detaches the stored listener, so those
 * programmatic changes do not reach the callback.
 */
package atws.shared.chart;

import android.support.design.widget.TabLayout;
import android.view.View;

import app.LogUtils;
import atws.shared.AppResources;

import java.util.List;

public class ChartTabBar {

    private TabLayout tabLayout;
    /**
     * Kept so setTabs can reattach the same listener after detaching it.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;


    public ChartTabBar(View contentView,
                int tabLayoutId,
                int refreshButtonId,
                final ChartLoadCallback callback) {
        bindViews(contentView, tabLayoutId, refreshButtonId, new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab's tag is its key, set in setTabs, so the callback receives the key and
                // not the display text.
                callback.onLabelSelected(tab.getTag().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onSettingsRequested();
            }
        });
    }


    private void bindViews(View contentView,
                        int tabLayoutId,
                        int refreshButtonId,
                        TabLayout.OnTabSelectedListener onTabSelectedListener,
                        View.OnClickListener onRefreshListener) {
        tabSelectedListener = onTabSelectedListener;
        tabLayout = (TabLayout) contentView.findViewById(tabLayoutId);
        tabLayout.setOnTabSelectedListener(tabSelectedListener);
        contentView.findViewById(refreshButtonId).setOnClickListener(onRefreshListener);
    }


    public int getHeight() {
        // Returns the declared layout height, which is a pixel value only when the layout sets
        // one; MATCH_PARENT or WRAP_CONTENT come back as their negative constants.
        return tabLayout.getLayoutParams().height;
    }


    public void setTabs(final List<String> tabs, final boolean isBarSize, final String selectedKey) {

        // Posted to the view's message queue, so the tabs change on the UI thread after this call
        // has returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                boolean needFullUpdate = true;
                // A rebuild is skipped only when the count matches and every tag equals the key at
                // the same position; keys [1D, 1W] against tags [1D, 1M] force a rebuild.
                if (tabs.size() == tabLayout.getTabCount()) {
                    needFullUpdate = false;
                    for (int position = tabs.size() - 1; position >= 0; position--) {
                        if (!tabs.get(position).equals(tabLayout.getTabAt(position).getTag())) {
                            needFullUpdate = true;
                            break;
                        }
                    }
                }
                if (needFullUpdate) {
                    tabLayout.setOnTabSelectedListener(null); // detached while tabs are rebuilt
                    tabLayout.removeAllTabs();

                    boolean needSelect = false;
                    for (int position = 0; position < tabs.size(); position++) {
                        String key = tabs.get(position);
                        // isBarSize chooses whether keys are shown through BarSizeItem or
                        // ChartPeriodItem display text.
                        TabLayout.Tab tab = tabLayout.newTab()
                                .setCustomView(AppResources.LayoutIds.chart_tab_item)
                                .setTag(key)
                                .setText(isBarSize ?
                                        ChartTimeItems.BarSizeItem.findOrCreate(key).getDisplayText() :
                                        ChartTimeItems.ChartPeriodItem.findOrCreate(key).getDisplayText()
                                );

                        // Only the first tab matching selectedKey is selected, so a duplicate key
                        // later in the list is added unselected.
                        if (!needSelect && key.equals(selectedKey)) {
                            tabLayout.addTab(tab, true);
                            needSelect = true;
                        } else {
                            tabLayout.addTab(tab, false);
                        }
                    }

                    if (needSelect) {
                        // One-shot listener: on the next layout change it selects the already
                        // selected tab again and then removes itself. Because that tab is already
                        // selected, the reattached listener gets onTabReselected, which does
                        // nothing.
                        tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                TabLayout tabLayout = (TabLayout) v;
                                tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).select();
                                v.removeOnLayoutChangeListener(this);
                            }
                        });
                    } else {
                        LogUtils.logVerbose("Nothing is selected in Chart's Toolbar (key to select = " + selectedKey + ")");
                    }

                    tabLayout.setOnTabSelectedListener(tabSelectedListener);

                } else {
                    int position = tabLayout.getSelectedTabPosition();
                    // The selection is changed only when nothing is selected or the selected tag
                    // differs from selectedKey.
                    if (position < 0 || !selectedKey.equals(tabLayout.getTabAt(position).getTag())) {
                        tabLayout.setOnTabSelectedListener(null); // detached while selection is restored
                        // Scans from the last tab and stops at the first match, so with duplicate
                        // keys the highest position wins.
                        for (position = tabLayout.getTabCount() - 1; position >= 0; position--) {
                            TabLayout.Tab tab = tabLayout.getTabAt(position);
                            if (tab.getTag().equals(selectedKey)) {
                                tab.select();
                                break;
                            }
                        }
                        if (tabLayout.getSelectedTabPosition() < 0) {
                            LogUtils.logVerbose("Nothing is selected in Chart's Toolbar (key to select = " + selectedKey + ")");
                        }
                        tabLayout.setOnTabSelectedListener(tabSelectedListener);
                    }
                }
            }
        });
    }
}
