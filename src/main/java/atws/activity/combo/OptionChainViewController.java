/*
 * Binds the option chain screen's widgets to the presenter supplied by the host: the expiry tab
 * strip, the swipe pager of per-expiry tables and the exchange spinner. A user tab tap goes to
 * host.selectExpiryDate. selectExpiry moves the pager and re-selects the matching tab through
 * selectTabForState. tabLabels maps each shown tab label back to its bare expiry so both
 * directions agree. The exchange spinner is disabled while a tab change is in flight and
 * re-enabled once a page settles. After markDestroyed, leg detail requests and the failure dialog
 * are suppressed.
 */
package atws.activity.combo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;
import app.ObjectVector;
import app.StringVector;

import atws.activity.base.AddToWatchListDialog;
import atws.app.R;
import atws.shared.activity.optionchain.ActivityHost;
import atws.shared.activity.optionchain.ComboListener;
import atws.shared.activity.optionchain.ComboPresenter;
import atws.shared.activity.optionchain.OptionChainPage;
import atws.shared.activity.optionchain.OptionChainPageTracker;
import atws.shared.activity.optionchain.OptionChainSubscription;
import atws.shared.state.StateListener;
import atws.shared.ui.SwipePageFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.util.ViewUtils;
import contract.Right;
import optionchain.OptionChainLegData;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionChainViewController {
    private final ActivityHost host;
    protected ComboListener listener;
    private TabLayout tabLayout;
    SwipePageFlipper swiper;
    private boolean inlineErrors;
    private Spinner exchangeSpinner;
    /**
     * Maps a tab's displayed label back to its bare expiry text. For date d with transition t the
     * key is "d/t" and the value is "d". Filled in bindTabLabel and emptied in clearTabs.
     */
    private Map<String, String> tabLabels = new HashMap<>();
    private boolean destroyed;

    public OptionChainViewController(ActivityHost host, int tabLayoutResourceId) {
        this.host = host;
        tabLayout = (TabLayout) this.host.findView(tabLayoutResourceId);
    }

    public SwipePageFlipper getSwiper() {
        return swiper;
    }

    public ComboPresenter getStrategy() {
        return host.getPresenter();
    }

    /**
     * Returns null while the host has no presenter.
     */
    OptionChainPageTracker getExpirySelection() {
        return getStrategy() == null ? null : getStrategy().getPageTracker();
    }

    public boolean isInlineErrors() {
        return inlineErrors;
    }

    public StateListener getListener() {
        return listener;
    }

    protected Activity getActivity() {
        return host.getActivity();
    }

    /**
     * Returns null and logs when the swiper holds no views, so callers such as onRefreshRequested
     * check the result.
     */
    public OptionChainTableAdapter getCurrentPage() {
        View currentView = swiper.getCurrentView();
        OptionChainTableAdapter currentAdaptor = null;
        if (currentView == null) {
            LogUtils.logError("NO views in swiper - returning NULL");
        } else {
            // Every swiper page is cast to SyncEventRelativeLayout, so pages must be built from
            // that layout type.
            currentAdaptor = OptionChainTableAdapter.fromLayout((SyncEventRelativeLayout) currentView);
        }
        return currentAdaptor;
    }

    public ArrayList<OptionChainTableAdapter> getAllPages() {
        ArrayList<OptionChainTableAdapter> tableAdaptors = new ArrayList<>();
        // The list follows swiper.getAllViews() order, one adapter per page.
        for (View v : swiper.getAllViews()) {
            tableAdaptors.add(OptionChainTableAdapter.fromLayout((SyncEventRelativeLayout) v));
        }
        return tableAdaptors;
    }

    public void setInlineErrors(boolean inlineErrors) {
        this.inlineErrors = inlineErrors;
    }

    public void setListener(ComboListener listener) {
        this.listener = listener;
    }

    public void setSwiper(SwipePageFlipper swiper) {
        this.swiper = swiper;
    }

    /**
     * Returns whatever the swiper reports for the event, letting the caller know whether the touch
     * was consumed.
     */
    public boolean onSwiperTouch(MotionEvent event) {
        return swiper.handleTouchEvent(event);
    }

    public void markDestroyed() {
        this.destroyed = true;
    }

    public void selectExpiry(String expiry) {
        OptionChainPageTracker expiriesManager = getExpirySelection();
        // Nothing moves until the tracker knows the expiry. Even then, the presenter's
        // selectExpiry must accept it before the table is reset and the page shown.
        if (expiriesManager.hasExpiry(expiry)) {
            if (getStrategy().selectExpiry(expiry)) {
                int index = expiriesManager.indexOf(expiry);

                // The current page is read after the presenter accepted the expiry. Its table is
                // reset before the swiper shows it, and its expiry is reported as displayed.
                OptionChainPage page = expiriesManager.getCurrentPage();
                if (page != null && page.getTable() != null) {
                    page.getTable().reset();
                }

                // The tracker's index is used directly as the swiper page index, so tracker order
                // and pager order must match.
                swiper.showPage(index);
                if (page != null) {
                    getStrategy().onPageDisplayed(page.getExpiry());
                }

                // A programmatic expiry change also moves the tab strip, posted to the UI thread.
                selectTabForState(expiriesManager);
            }
        } else {
            LogUtils.logInfo("expiries not ready yet");
        }
    }

    public void setupExchangeSpinner(Spinner spinner, Context context, StringVector exchanges) {
        // With fewer than two exchanges there is nothing to choose. A one-entry list hides the
        // spinner, and no adapter or listener is attached.
        final List<String> exchangesList = Arrays.asList(exchanges.toStringArray());
        exchangeSpinner = spinner;

        if (exchangesList.size() < 2) {
            exchangeSpinner.setVisibility(View.GONE);
        } else {
            ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.combo_exch_select_spinner_item, exchangesList);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            exchangeSpinner.setAdapter(adapter);

            exchangeSpinner.setVisibility(View.VISIBLE);

            exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The exchange is read from the spinner's selected item. host.selectExchange
                    // reports whether it really changed, which is only logged.
                    String selectedExchange = (String) exchangeSpinner.getSelectedItem();
                    boolean changed = host.selectExchange(selectedExchange);
                    LogUtils.log("exchange Changed to " + selectedExchange + "; actuallyChanged=" + changed, true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    public void requestLegDetails(OptionChainPage displayPage, List<String> pendingRequests) {
        // After markDestroyed the request is dropped with a warning. Otherwise the pending ids are
        // copied into an ObjectVector for the presenter.
        if (destroyed) {
            LogUtils.logWarning("Leg details request omitted due to destroyed");
        } else {
            ObjectVector vector = new ObjectVector();
            vector.addAll(pendingRequests);
            getStrategy().requestLegDetails(displayPage, vector);
        }
    }

    public boolean submitOrder(OptionChainLegData leg, Right orderRight, String combouVenueString, boolean onFocusLost) {
        return getStrategy().submitOrder(leg, orderRight, combouVenueString, onFocusLost);
    }

    public boolean confirmOrder(boolean modifySizeIfRequired) {
        return getStrategy().setComboEnabled(modifySizeIfRequired);
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void notifyListener(boolean isEdit) {
        if (listener != null) {
            listener.onEditStateChanged(isEdit);
        }
    }

    public Dialog createDialog(int id) {
        Dialog dialog = null;
        // Id 37 builds the add-to-watch-list dialog and id 69 the non-cancelable subscription
        // warning. Any other id returns null.
        switch (id) {
            case 37:
                dialog = new AddToWatchListDialog(getActivity()) {
                    @Override
                    protected void showMessageWithAction(String message, String secType, int conidex) {
                        // With inline errors on, the action opens quotes for the contract instead
                        // of showing the message as a toast.
                        if (inlineErrors) {
                            navigateToQuotes(secType, conidex);
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    protected void showMessage(String message) {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                };
                break;
            case 69: {
                // The fail action is read once, when the dialog is built, and the button handlers
                // close over that value.
                final OptionChainSubscription.FailAction failAction = getStrategy().getFailAction();
                AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity()).setTitle(R.string.WARNING).setMessage(getStrategy().getFailMessage()).setCancelable(false);
                // OPEN_SETTINGS offers Close, which finishes the activity, and Settings, which
                // opens chain settings at the TIME_PERIOD section. Any other action gets a single
                // OK that finishes the activity only for CLOSE_SCREEN.
                if (OptionChainSubscription.FailAction.OPEN_SETTINGS == failAction) {
                    builder.setNegativeButton(R.string.CLOSE_ACTION, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            host.getActivity().finish();
                        }
                    }).setPositiveButton(R.string.SETTINGS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            host.openChainSettings("TIME_PERIOD");
                        }
                    });
                } else {
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (OptionChainSubscription.FailAction.CLOSE_SCREEN == failAction) {
                                host.getActivity().finish();
                            }
                        }
                    });
                }
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }

    public void prepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 37:
                // The cast matches what createDialog built for id 37. The pages are refreshed from
                // the presenter each time the dialog is prepared.
                AddToWatchListDialog dialog1 = (AddToWatchListDialog) dialog;
                dialog1.setPages(getStrategy().getPages());
                break;
        }
    }

    public void showErrorDialog() {
        // destroyed is checked before posting and again inside the Runnable, because teardown can
        // happen between posting and running on the UI thread.
        if (destroyed) {
            LogUtils.logError("Can't show fail message, activity already destroyed.");
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        LogUtils.logError("Can't show fail message, activity already destroyed.");
                    } else {
                        getActivity().showDialog(69);
                    }
                }
            });
        }
    }

    public void populateTabs(StringVector expiries, final StringVector transitionLabels, StringVector highlighted, StringVector markets) {
        // Old tabs and their label mappings go first, so labels left from a previous expiry list
        // cannot resolve.
        clearTabs();

        ComboPresenter strategy = getStrategy();
        // Market text under the date is shown only when the read-only security state is true and
        // the presenter is an OptionChainController in display mode. In every other case it is
        // hidden.
        boolean showMarketPrice = TradingControl.getInstance().getReadOnlyState().getSecurityState() && strategy instanceof OptionChainController
                ? ((OptionChainController) strategy).isDisplay() : false;

        for (int i = 0; i < expiries.size(); i++) {
            String dateTxt = expiries.getString(i);
            // transitionLabels and highlighted are optional. When given, they are read at the same
            // index as expiries, and markets is read only when showMarketPrice is true.
            String transitionTxt = transitionLabels != null ? transitionLabels.getString(i) : null;
            String monthlyTxt = highlighted != null ? highlighted.getString(i) : null;
            final TabLayout.Tab tab = tabLayout.newTab();

            // A highlight value of "W" picks the highlighted tab layout; null or any other value
            // picks the normal layout.
            int layoutId = "W".equals(monthlyTxt) ? R.layout.option_chain_tab_highlight : R.layout.option_chain_tab_normal;
            final View tabView = View.inflate(getActivity(), layoutId, null);
            bindTabLabel(dateTxt, transitionTxt, tabView.findViewById(R.id.tab_primary_text));
            tab.setCustomView(tabView);
            if (showMarketPrice) {
                ((TextView) tabView.findViewById(R.id.tab_secondary_text)).setText(markets.getString(i));
                tabView.findViewById(R.id.tab_secondary_text).setVisibility(View.VISIBLE);
            } else {
                tabView.findViewById(R.id.tab_secondary_text).setVisibility(View.GONE);
            }
            // One-shot listener. After the tab view's first layout pass, a tab still attached and
            // already marked selected is selected again, then the listener removes itself.
            tabView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int position = tab.getPosition();
                    if (position != -1 && tab.isSelected()) {
                        tab.select();
                    }
                    tabView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Tabs are added unselected, so building the strip does not select the first tab. The
            // selection listener is installed only after the loop.
            tabLayout.addTab(tab, false);
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                PerfTracer.start();

                String fullTabTxt = ((TextView) tab.getCustomView().findViewById(R.id.tab_primary_text)).getText().toString();
                // The displayed label is mapped back through tabLabels, for example "d/t" gives
                // "d". That bare date is what the host receives.
                String date = tabLabels.get(fullTabTxt);

                // During a swipe animation the tap is not honored, and the strip snaps back to the
                // tracker's selected index. Otherwise the spinner stays disabled until the new
                // page settles.
                if (!swiper.isAnimating()) {
                    host.selectExpiryDate(date);
                    LogUtils.log("tab Changed to " + fullTabTxt, true);
                    exchangeSpinner.setEnabled(false);
                } else {
                    LogUtils.log("tab selected " + fullTabTxt + ", but swiper is in animation", true);
                    selectTabForState(getExpirySelection());
                }

                PerfTracer.stop("onTabSelected() DONE");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /** Turns the strategy builder on or off: the presenter's combo mode follows it. */
    public void setStrategyBuilderMode(boolean on) {
        ComboPresenter strategy = getStrategy();
        if (strategy != null) {
            strategy.setComboEnabled(on);
        }
    }

    /** Drops the selected legs and redraws every page. */
    public void clearSelection() {
        ComboPresenter strategy = getStrategy();
        if (strategy != null) {
            strategy.getOptionChain().resetLegs(false);
        }
        for (OptionChainTableAdapter page : getAllPages()) {
            page.notifyChange();
        }
    }

    /** Reloads the rows of the page shown. */
    public void onRefreshRequested() {
        OptionChainTableAdapter page = getCurrentPage();
        if (page != null) {
            page.refresh();
        }
    }

    public void onSwipeAnimationEnded() {
        // exchangeSpinner is used without a null check, so setupExchangeSpinner must run before
        // any swipe animation ends.
        exchangeSpinner.setEnabled(true);

        OptionChainTableAdapter page = getCurrentPage();
        if (page != null) {
            page.onSwipeAnimationEnded();
        } else {
            LogUtils.logWarning("Unable to report swipeAnimationEnded due to missing adaptor");
        }
    }

    public void clearTabs() {
        tabLayout.removeAllTabs();
        tabLabels.clear();
    }

    private void bindTabLabel(String dateTxt, String transitionTxt, View textView) {
        // The label is the date, plus "/" and the transition text when present. If two expiries
        // produce the same label, the later one overwrites the map entry.
        String label = dateTxt + (transitionTxt != null ? "/" + transitionTxt : "");
        tabLabels.put(label, dateTxt);
        ((TextView) textView).setText(label);
    }

    /**
     * Runs on the UI thread and does nothing when the host has no activity. A tab is selected only
     * if its index exists and it is not already selected, and selecting it re-enables the spinner
     * disabled by a tab tap.
     */
    private void selectTabForState(final OptionChainPageTracker tracker) {
        Activity activity = host.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int selectedIndex = tracker.getSelectedIndex();
                    if (tabLayout.getTabCount() > selectedIndex) {
                        TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedIndex);
                        if (!selectedTab.isSelected()) {
                            selectedTab.select();
                            exchangeSpinner.setEnabled(true);
                        }
                    } else {
                        LogUtils.logWarning("tabs update ignored: selectedIndex=" + selectedIndex + "; tabCount=" + tabLayout.getTabCount());
                    }
                }
            });
        }
    }

    public void syncTabSelection() {
        // Moves the swiper to the page for the tab currently selected in the strip, resolving the
        // label to an expiry and then to the tracker's index. No selection gives -1 and returns
        // early.
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        if (selectedTabPosition < 0 || tabLayout.getTabCount() < selectedTabPosition) {
            return;
        }
        TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedTabPosition);
        if (selectedTab != null) {
            TextView textView = (TextView) selectedTab.getCustomView().findViewById(R.id.tab_primary_text);
            String tabLabel = textView.getText().toString();

            String date = tabLabels.get(tabLabel);
            int index = getExpirySelection().indexOf(date);
            swiper.showPage(index);
        }
    }
}
