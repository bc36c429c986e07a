/*
 * Base screen that shows a web app inside the fragment returned by createWebFragment and decides
 * where back presses go. When getAction() sends actions to the web app, back and toolbar presses
 * are forwarded through the shown subscription, with a three second check that may close the
 * screen; otherwise the normal Android handling runs. Closing either reopens the nav menu, for
 * screens opened from it, or finishes with RESULT_OK. Dialog id 127 is an add-to-watchlist dialog
 * filled from a list of conid strings in the dialog arguments.
 */
package atws.activity.webdrv;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.ActionTargetProvider;
import atws.activity.base.AddToWatchListDialog;
import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FlagAware;
import atws.activity.base.FragmentHostActivity;
import atws.activity.menu.NavMenu;
import atws.app.R;
import atws.app.TwsPlatform;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.AdjustableTextView;

import contract.ComboContract;

import app.quote.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

public abstract class WebDrivenActivity<T extends WebDrivenSubscription<?>> extends FragmentHostActivity<T> implements FlagAware, ActionTargetProvider, Marker {

    @Override
    protected DialogFragmentHost createFragment() {
        return createWebFragment();
    }

    /**
     * @return the {@link ActionTarget} target for this activity.
     */
    @Override
    public ActionTarget getAction() {
        // Defaults to DON_NOT_SEND, so back presses use the platform handling unless a subclass
        // returns a target whose sendsToWebApp() is true.
        return ActionTarget.DON_NOT_SEND;
    }

    /**
     * A web app screen counts as loaded (a nav menu root) when it was opened from the nav menu.
     */
    @Override
    public boolean isLoaded() {
        return isFromNavMenu();
    }

    protected boolean shouldShowToolbar() {
        return true;
    }

    protected boolean isTitleFixed() {
        return false;
    }

    /**
     * @return the subscription of the fragment shown, or the window's own one without a fragment.
     */
    protected BaseSubscription<?> getController() {
        BaseSubscription<?> result;
        if (getFragmentHost() != null) {
            result = getFragmentHost().getContent();
        } else {
            result = getWindowComponent();
        }
        return result;
    }

    /**
     * On a configuration change the toolbar keeps the standard action bar height and title size.
     */
    @Override
    protected void handleConfigurationChange(Configuration newConfig) {
        final TwsToolbar actionBar = getToolbar();
        actionBar.getLayoutParams().height = ResourceLookup.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
        View titleView = actionBar.getTitleView();
        // Only an AdjustableTextView title gets its base text size reset; any other title view
        // keeps its size.
        if (titleView instanceof AdjustableTextView) {
            ((AdjustableTextView) titleView).setBaseTextSize(ResourceLookup.getDimensionPixels(R.dimen.window_title_text_size_toolbar));
        }
    }

    @Override
    public void onNavMenuClick(View backArrow) {
        // A screen opened from the nav menu never forwards the toolbar arrow to the web app, even
        // when back presses are forwarded, and uses the base handling instead.
        if (getAction().sendsToWebApp() && !isFromNavMenu()) {
            sendBackPressToWebApp();
        } else {
            super.onNavMenuClick(backArrow);
        }
    }

    @Override
    public void onBackPressed() {
        if (!getAction().sendsToWebApp()) {
            super.onBackPressed();
        } else {
            sendBackPressToWebApp();
        }
    }

    private void sendBackPressToWebApp() {
        // The controller is cast to WebDrivenSubscription; with no subscription the screen closes
        // at once and the failure is logged.
        final WebDrivenSubscription subscription = (WebDrivenSubscription) getController();
        if (null != subscription) {
            final long timeout = 3;
            // 3 * DateUtils.SECOND_IN_MILLIS gives 3000 ms before the check below runs.
            long timeoutMillis = timeout * DateUtils.SECOND_IN_MILLIS;
            TwsPlatform.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the 3000 ms delay, if the subscription is not awaiting a reply, the
                    // screen is closed and a short error toast is shown; the check is posted
                    // before sendBackPress is called.
                    if (!subscription.isAwaitingReply()) {
                        LogUtils.logFailure(String.format("WebDrivenFragmentActivity.sendBackPressToWebApp: Columns WebApp didn't respond during %s sec, closing", timeout));
                        closeActivity();
                        Toast.makeText(WebDrivenActivity.this, ResourceLookup.getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                    }
                }
            }, timeoutMillis);
            subscription.sendBackPress();
        } else {
            closeActivity();
            LogUtils.logFailure("WebDrivenFragmentActivity.sendBackPressToWebApp: failed no subscription found.");
        }
    }

    public void closeActivity() {
        // A screen opened from the nav menu goes back to the nav menu with getNavMenuItem's intent
        // instead of finishing, so no result is set in that case.
        if (isFromNavMenu()) {
            NavMenu.launchWithCollapse(this, getNavMenuItem());
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * @return the intent a nav menu root goes back to on close: the app's launcher page.
     */
    protected Intent getNavMenuItem() {
        return new Intent(this, ComponentLocator.getScreenRouter().getLauncherClass());
    }

    protected abstract WebDrivenFragment createWebFragment();

    /**
     * @return the subscription of the web app shown, the one held by the fragment.
     */
    public BaseSubscription<?> getSubscription() {
        return getController();
    }

    /**
     * @return the web app fragment shown, or null before it is created.
     */
    public DialogFragmentHost getCurrentFragment() {
        return getFragmentHost();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Id 127 builds an add-to-watchlist dialog in which both plain and action messages are
        // shown as long toasts, and the watchlist and action arguments are ignored.
        if (id == 127) {
            return new AddToWatchListDialog(this) {
                @Override
                protected void showMessageWithAction(String message, String watchList_, int action_) {
                    showToast(message);
                }

                @Override
                protected void showMessage(String message) {
                    showToast(message);
                }

                private void showToast(String msg) {
                    Toast.makeText(WebDrivenActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            };
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 127) {
            // Each string under the atws.activity.conidExchange key becomes a ComboContract
            // wrapped in a QuotePersistentItem, kept in list order, and the dialog receives the
            // whole list as its pages.
            List<QuotePersistentItem> items = new ArrayList<QuotePersistentItem>();

            for (String conidStr : args.getStringArrayList("atws.activity.conidExchange")) {
                ComboContract combo = new ComboContract(conidStr);
                items.add(new QuotePersistentItem(combo));
            }
            ((AddToWatchListDialog) dialog).setPages(items);
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }
}
