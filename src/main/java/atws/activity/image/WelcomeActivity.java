/*
 * Full-screen welcome screen built on the IbKey activity base, with its content driven by a
 * WelcomeController made from a bundle in the launch intent. Callers go through start or
 * createIntent, which put WelcomeController.newArguments(goToIbkey) and a destroy-on-back flag
 * into extras. onCreateContent reads the flag before the base setup runs. The activity also
 * supplies menu items: a problem report that is always added, an IbKey debug entry when the client
 * is eligible, and a contact entry outside release builds. With destroyOnBack set, back also
 * finishes the app root.
 */
package atws.activity.image;

import AlvoVik.IbKeyClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyPlatformAccessor;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.login.LocaleManager;
import atws.shared.app2.ComponentLocator;
import atws.shared.errorreport.ErrorReportUploader;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.LinkOpener;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import pricing.TradingControl;

public class WelcomeActivity extends IbKeyBaseActivity implements MenuItemsProvider {

    public static void start(Context context, boolean destroyOnBack) {
        // This overload starts without going to IbKey (goToIbkey false).
        start(context, destroyOnBack, false);
    }

    public static void start(Context context, boolean destroyOnBack, boolean goToIbkey) {
        context.startActivity(createIntent(context, destroyOnBack, goToIbkey));
    }

    public static Intent createIntent(Context context, boolean destroyOnBack, boolean goToIbkey) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra("atws.activity.image.Arguments", WelcomeController.newArguments(goToIbkey));
        intent.putExtra("atws.activity.image.DestroyOnBack", destroyOnBack);

        return intent;
    }

    @Override
    protected void applyTheme() {
        // The status bar colour is read after setTheme, so the colour attribute resolves from the
        // theme just chosen.
        int theme = ViewUtils.isDarkTheme() ? R.style.LoginTheme : R.style.LoginThemeLight;
        setTheme(theme);

        setStatusBarColorCompat(ViewUtils.getThemeColor(this, R.attr.colorPrimaryDark));
    }

    /**
     * Empty on purpose, so this screen installs no navigation listener.
     */
    @Override
    protected void setupNavigationListener() {
    }

    @Override
    protected IbKeyFragmentController createFragmentController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return createController(savedInstanceState, activity, containerId);
    }

    protected WelcomeController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {

        // Is null when the activity was started without the extra that createIntent adds.
        Bundle arguments = getIntent().getBundleExtra("atws.activity.image.Arguments");
        return new WelcomeController(savedInstanceState, activity, containerId, arguments);
    }

    @Override
    protected boolean isCloseable() {
        return true;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // Defaults to false when the extra is absent, so back then leaves only this activity.
        destroyOnBack = getIntent().getBooleanExtra("atws.activity.image.DestroyOnBack", false);

        disableWindowTitle();

        loadBackground(R.drawable.login_welcome_screen);

        super.onCreateContent(savedInstanceState);
    }

    /**
     * Empty, so this screen does not lock its orientation.
     */
    @Override
    protected void lockPortrait() {
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> items = new ArrayList<PageConfigMenuItem<? extends Object>>();

        Runnable diagnosticsAction = new Runnable() {
            @Override
            public void run() {
                ErrorReportUploader.showDialog(WelcomeActivity.this, false, true);
            }
        };
        // The problem report item is always added first; it opens the error report dialog for this
        // activity.
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.REPORT_PROBLEM), PageConfigMenuItem.MenuItemType.ACTION, diagnosticsAction, null, "UploadDiagnostics"));

        IbKeyPlatformAccessor platform = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getContext());
        BaseIbKeyModel model = BaseIbKeyModel.getInstance();

        // The debug item is added only when IbKeyClient judges the shared model and this platform
        // eligible. Its action assumes the controller is a WelcomeController.
        if (IbKeyClient.isEligible(model, platform)) {
            String ibKeyDebug = ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_TITLE2, "${keyApp}");
            Runnable debugAction = new Runnable() {
                @Override
                public void run() {
                    ((WelcomeController) getController()).openDebugScreen();
                }
            };
            items.add(new PageConfigMenuItem<Object>(ibKeyDebug, PageConfigMenuItem.MenuItemType.ACTION, debugAction, null, null));

        }

        // The contact item opens a help link and appears only when the build is not a release
        // build.
        if (!TradingControl.isReleaseBuild()) {
            Runnable contactAction = new Runnable() {
                @Override
                public void run() {
                    LinkOpener.openLink(WelcomeActivity.this, "ibkey://auto_help.html");
                }
            };
            items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.CONTACT_US), PageConfigMenuItem.MenuItemType.ACTION, contactAction, null, null));
        }
        return items;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The base back handling runs first, and only then is the app root closed as well.
        if (destroyOnBack) {
            getAppHost().finishRoot(true);
        }
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (languageDialog != null) {
            languageDialog.dismissAll();
            languageDialog = null;
        }
    }

    private LocaleManager.LanguageDialogBuilder languageDialog;

    private boolean destroyOnBack;
}
