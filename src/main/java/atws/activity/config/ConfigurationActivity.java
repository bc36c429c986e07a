/*
 * Settings screen hosting a ConfigurationFragment. startConfiguration can pass a preference key to
 * scroll to. That key is read when the activity is created and applied only once, in
 * scrollToPendingPreference. The locale is reapplied and a light or dark config theme is chosen
 * before the content is built. In drawer mode the navigation button opens the menu, otherwise it
 * acts as back. Dialog creation and settings reloads are delegated to the fragment.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FlagAware;
import atws.app.R;
import atws.shared.activity.base.Marker;
import atws.shared.activity.login.LocaleManager;
import atws.shared.util.ViewUtils;

public class ConfigurationActivity extends ConfigBaseActivity implements FlagAware, Marker {

    private ConfigurationFragment getConfigurationFragment() {
        // The cast relies on createFragmentHost always returning a ConfigurationFragment.
        return (ConfigurationFragment) getFragmentHost();
    }

    @Override
    protected boolean isNavigationEnabled() {
        return true;
    }

    private String pendingScrollPreference;

    public static void startConfiguration(Activity activity, String scrollToKey, boolean fromNavigationMenu) {
        // scrollToKey may be null, and in that case no scroll happens.
        activity.startActivity(new Intent(activity, ConfigurationActivity.class)
                .putExtra("from_nav_menu", fromNavigationMenu)
                .putExtra("CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE", scrollToKey));
    }

    @Override
    protected void applyTheme(Bundle savedInstanceState) {
        // The locale is reapplied before the theme is set.
        LocaleManager.reapplyLocale((Context) this);
        setTheme(ViewUtils.isDarkTheme() ? R.style.NewTwsConfigThemeDark : R.style.NewTwsConfigTheme);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // The key is only held here until scrollToPendingPreference consumes it.
        pendingScrollPreference = getIntent().getStringExtra("CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE");
        ImageView navigationView = (ImageView) getToolbar().getNavigationView();
        // The icon matches onNavMenuClick: a hamburger in drawer mode, an up arrow otherwise.
        navigationView.setImageResource(isDrawerMode() ? R.drawable.tws_toolbar_hamburger : R.drawable.tws_toolbar_navigation_up);
    }

    @Override
    protected DialogFragmentHost createFragmentHost() {
        return new ConfigurationFragment();
    }

    @Override
    protected void scrollToPendingPreference() {
        super.scrollToPendingPreference();
        // The key is cleared after use, so later calls do not scroll again.
        if (pendingScrollPreference != null) {
            addFragmentTag(pendingScrollPreference);
            pendingScrollPreference = null;
        }
    }

    protected void addFragmentTag(String tag) {
        getConfigurationFragment().scrollToPreference(tag);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return getConfigurationFragment().createDialog(id);
    }

    public void refreshSettings() {
        ConfigurationFragment host = getConfigurationFragment();
        // The null check avoids a reload when no fragment host exists.
        if (host != null) {
            host.reloadPresenter();
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        // Outside drawer mode the navigation button behaves as back.
        if (isDrawerMode()) {
            super.onNavMenuClick(view);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isLoaded() {
        // The activity reports itself loaded only in drawer mode.
        return isDrawerMode();
    }
}
