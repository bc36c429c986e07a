package atws.activity.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.DialogFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.ClientEnvironment;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.TwsToolbar;

/**
 * Base of the settings screens: sets the content view and toolbar, hosts one preference fragment
 * in R.id.fragment_holder and scrolls to a pending preference once the screen shows.
 */
public abstract class ConfigBaseActivity extends BaseFragmentActivity<BaseSubscription<?>> {

    private DialogFragmentHost fragmentHost;

    protected DialogFragmentHost getFragmentHost() {
        return fragmentHost;
    }

    /**
     * True when the toolbar navigation icon may open the navigation menu.
     */
    protected boolean isNavigationEnabled() {
        return false;
    }

    /**
     * In drawer mode the screen was opened from the navigation menu and its navigation icon
     * opens the menu; otherwise it acts as Back.
     */
    public boolean isDrawerMode() {
        return isNavigationEnabled() && isFromNavMenu();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setupContentView();
        setupToolbar(savedInstanceState);
        // On recreation the framework restores the fragment; it is looked up instead of made.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (restored instanceof DialogFragmentHost) {
            fragmentHost = (DialogFragmentHost) restored;
        } else {
            fragmentHost = createFragmentHost();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragmentHost.getFragment()).commit();
        }
        addFragment(getClass().getName(), fragmentHost.getFragment());
        onActivityCreate(savedInstanceState);
    }

    protected void setupContentView() {
        setContentView(R.layout.single_fragment);
    }

    protected void setupToolbar(Bundle savedInstanceState) {
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavMenuClick(v);
                }
            });
        }
    }

    /**
     * Called once the content and the fragment are in place.
     */
    protected void onActivityCreate(Bundle savedInstanceState) {
    }

    /**
     * The login options: the full set on dev builds and once the client environment is ready,
     * the production set otherwise (the same choice as the login options layout).
     */
    protected DialogFragmentHost createFragmentHost() {
        return AppPreferences.INSTANCE.isDevBuild() || ClientEnvironment.isReady()
               ? new LoginOptionsFragment() : new ProdLoginOptionsFragment();
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        scrollToPendingPreference();
    }

    /**
     * Scrolls to a preference the screen was asked to show; nothing is pending by default.
     */
    protected void scrollToPendingPreference() {
    }

    /**
     * Reloads the shown options, e.g. after the access mode changed.
     */
    public void refreshOptions() {
        if (fragmentHost != null) {
            fragmentHost.refresh();
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        if (isDrawerMode()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }
}
