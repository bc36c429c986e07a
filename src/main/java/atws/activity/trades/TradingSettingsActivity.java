/*
 * Hosts a web-driven trading settings screen and offers static entry points that build its launch
 * intent. createIntent packs an optional exchange string and a children-subscribed flag into
 * extras. createWebFragment hands those extras to a TradingSettingsFragment. launchIntent starts
 * the activity unless ActivityUtils.startFullAuth returns true. Navigation clicks act as back
 * presses, and actions are sent to the web app.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.LogUtils;

import atws.activity.base.ActionTargetProvider;
import atws.activity.base.DialogFragmentHost;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.helper.ActivityUtils;

public class TradingSettingsActivity<T extends WebDrivenSubscription<?>> extends WebDrivenActivity<T> {

    @Override
    protected DialogFragmentHost getFragmentHost() {
        // Each call creates a new web fragment to serve as the host.
        return createWebFragment();
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public ActionTargetProvider.ActionTarget getAction() {
        return ActionTargetProvider.ActionTarget.SEND_ACTION_TO_WEB_APP;
    }

    @Override
    protected WebDrivenFragment createWebFragment() {
        Bundle extras = getIntent().getExtras();
        WebDrivenFragment fragment = new TradingSettingsFragment();
        // a plain launch carries no extras; the fragment reads its arguments all the same
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }

    @Override
    public void onNavMenuClick(View target) {
        super.onBackPressed();
    }


    public static void launch(Activity activity) {
        // A request code of 0 means a plain start with no result.
        launch(activity, 0);
    }

    public static void launch(Activity activity, int requestCode) {
        Intent intent = createIntent(activity, null, false);
        launchIntent(activity, intent, requestCode);
    }

    public static void launchForExchange(Activity activity, String cex, boolean childrenSubscribed, int requestCode) {
        Intent intent = createIntent(activity, cex, childrenSubscribed);
        launchIntent(activity, intent, requestCode);
    }

    public static void launchForDecisionMaker(Activity activity, int requestCode) {
        // Passes the fixed string "DECISION_MAKER" where the other launches pass an exchange.
        Intent intent = createIntent(activity, "DECISION_MAKER", false);
        launchIntent(activity, intent, requestCode);
    }

    public static Intent intentFromUri(Activity activity, Uri data) {
        String cex = null;
        boolean childrenSubscribed = false;

        if (data != null) {
            cex = data.getQueryParameter("CEX");
            // A missing OPIM parameter gives null, which Boolean.parseBoolean reads as false. Only
            // a case-insensitive "true" sets the flag.
            childrenSubscribed = Boolean.parseBoolean(data.getQueryParameter("OPIM"));
        }

        return createIntent(activity, cex, childrenSubscribed);
    }

    public static Intent createIntent(Activity activity, String cex, boolean childrenSubscribed) {
        Intent intent = null;
        // With a null activity no intent is built, and null is returned.
        if (activity != null) {
            intent = new Intent(activity, TradingSettingsActivity.class);
            Bundle b = null;

            // Extras are added only when there is something to carry: a non-empty cex, the flag,
            // or both. A plain launch therefore has no extras.
            if (LogUtils.isNotEmpty(cex)) {
                b = new Bundle();
                b.putString("atws.activity.conidExchange", cex);
            }

            if (childrenSubscribed) {
                if (b == null) b = new Bundle();
                b.putBoolean("atws.activity.trading.settings.oppisim", true);
            }

            if (b != null) {
                intent.putExtras(b);
            }
        }
        return intent;
    }

    private static void launchIntent(Activity activity, Intent intent, int requestCode) {
        // When startFullAuth returns true, this intent is not started here.
        if (!ActivityUtils.startFullAuth(activity)) {
            if (requestCode != 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    public boolean allowsRefresh() {
        return false;
    }
}
