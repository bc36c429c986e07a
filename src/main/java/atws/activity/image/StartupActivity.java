/*
 * Splash screen that drives app launch from the step held by a StartupController registered in
 * AppRegistry under StartupKey. On creation it applies the login theme, registers a controller if
 * none is bound, and adds a StartupFragment. On each resume it reads the controller back and
 * replays its current step. Step 1 schedules the application-type switch once, after 50 ms. Step 2
 * removes the controller and opens either the login activity or the welcome screen. A static flag
 * records that the activity has been created in this process.
 */
package atws.activity.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.SettingNames;

import atws.activity.base.BaseActivity;
import atws.activity.base.DataProvider;
import atws.app.R;
import atws.app.AppRegistry;
import atws.helper.RootActivityHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.launcher.DemoAutoLogin;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

public class StartupActivity extends BaseActivity<StartupController> implements DataProvider {
    private StartupController startupState;
    private Handler handler;

    public static boolean isStarted() {
        return started;
    }

    /**
     * Set in onPreCreate and never cleared by this class, so it stays true for later instances in
     * the same process.
     */
    private static boolean started;

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        started = true;
        super.onPreCreate(savedInstanceState);
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.StartupKey;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {

        setTheme(R.style.LoginTheme);

        disableWindowTitle();

        setStatusBarColorCompat(ViewUtils.getThemeColor(this, R.attr.colorPrimaryDark));

        // A new controller is registered only when none is bound, so a recreated activity keeps
        // the existing one and its step.
        if (getWindowComponent() == null) {
            AppRegistry.addSubscription(new StartupController(getActivityState()));
        }

        int background = R.drawable.loadscreen;
        loadBackground(background);

        setContentView(R.layout.single_fragment);

        StartupFragment fragment = new StartupFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();

        SettingNames.enableWebViewDebugging();
    }

    @Override
    protected void resumeDelegate() {
        // Stored before the base resume runs, so that getDefaultState returns this controller
        // instead of NULL_SUBSCRIPTION.
        startupState = getWindowComponent();
        super.resumeDelegate();

        if (startupState != null) {
            onStepChanged(startupState.getStep());
        }
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return startupState != null ? startupState : BaseSubscription.NULL_SUBSCRIPTION;
    }

    // Step 1 starts the app, step 2 leaves the startup screen.
    public void onStepChanged(int step) {
        if (step == 1) {
            // The handler check lets step 1 schedule the start only once per activity instance,
            // even across repeated resumes.
            if (handler == null) {
                handler = new Handler();
                handler.postDelayed(startAppRunnable, 50L);
            }
        } else if (step == 2) {
            // The startup controller leaves the registry before either next screen opens.
            AppRegistry.removeByKey(getActivityState());
            if (AppPreferences.instance.isRtaoWelcomeScreen()) {
                goToMainActivity();
            } else {
                showWelcome();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until step 2; at step 2 it closes the app root.
        if (startupState != null && startupState.getStep() == 2) {
            exitApp();
        }
    }

    private void goToMainActivity() {
        refreshNavMenu(this);
    }

    /**
     * Opens the login activity class named by the screen router, with the read-only and auto-login
     * extras plus any demo auto-login extra, and then finishes the calling activity.
     */
    public static void refreshNavMenu(Activity currentActivity) {
        Class<?> activityClass = ComponentLocator.getScreenRouter().getLoginActivityClass();
        Intent intent = new Intent(currentActivity, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("atws.form.login.ro", true);
        intent.putExtra("atws.paid.auto.login", true);

        DemoAutoLogin.addDemoAutoLoginExtra(currentActivity, intent);
        currentActivity.startActivity(intent);
        currentActivity.finish();
    }

    private void showWelcome() {
        WelcomeActivity.start(this, true);

        finish();
    }

    private void exitApp() {
        finish();
        getAppHost().finishRoot(true);
    }


    @Override
    public RootActivityHolder getDataSource() {
        return RootActivityHolder.EMPTY_ROOT;
    }

    /**
     * Static, so the delayed post holds no reference to an activity instance.
     */
    private static final Runnable startAppRunnable = new Runnable() {
        @Override
        public void run() {
            ComponentLocator.setApplicationType(BaseTwsPlatform.ApplicationType.TwsApp);
        }
    };

}
