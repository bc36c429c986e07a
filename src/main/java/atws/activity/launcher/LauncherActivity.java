/*
 * Acts as the launch activity: onCreate applies the saved theme and layout, then either runs
 * start-up through handleLaunch or, when a start-up error is recorded or thrown, shows the crash
 * report screen. handleLaunch exits on a duplicate task or an already running platform, stops at
 * the continue button after a recent crash or a recreation, and otherwise calls startApp, which
 * marks the app ready, opens StartupActivity and finishes. The crash screen lets the user
 * continue, upload a report through ErrorReportUploader with two callbacks, copy the log to the
 * clipboard or send it by email.
 */
package atws.activity.launcher;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.image.StartupActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.app.TwsApp;
import atws.app.TwsPlatform;
import atws.shared.activity.launcher.DemoAutoLogin;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.NotificationHelper;
import atws.shared.errorreport.ErrorReportUploader;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import app.i18n.AppStrings;

import pricing.TradingControl;

/**
 * Entry activity: starts the app or, after a crash, shows the crash report and offers to upload it.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * Made visible by handleLaunch after a recent crash or on a restored instance; clicking it
     * starts the app and shows the upload toast.
     */
    private View m_continueButton;
    /**
     * Shown only by showCrashReport, together with the hint and log views below.
     */
    private View m_copyAndEmailPanel;
    private TextView m_logHintView;
    private TextView m_logContentView;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written on every save, so any recreation with saved state, rotation included, lands in
        // handleLaunch's crash branch rather than calling startApp again.
        outState.putBoolean("atws.launcher.crash.stay_on_rotate", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Throwable startUpError = null;
        applyThemeAndLayout();
        // An error recorded earlier in app start-up skips handleLaunch entirely.
        startUpError = TwsApp.getInstance().getStartupError();

        // Continue start up if we have no startup error
        if (startUpError == null) {
            try {
                handleLaunch(savedInstanceState);
            } catch (Throwable th) {
                // Stored on the app so crashDialogRunnable and its dismiss listener treat the
                // error as fatal and do not call startApp.
                startUpError = th;
                TwsApp.getInstance().setStartupError(startUpError);
                Log.e("aTws", "LauncherActivity.onCreate() error", startUpError);
            }
        }

        // if we have a startup error, then lets display it
        if (startUpError != null) {
            showCrashReport(startUpError);
        }
    }

    private void applyThemeAndLayout() {
        // AppPreferences may be unset when start-up failed, and then no theme is applied; a theme
        // value other than 0 or 1 also leaves the theme unchanged, and lookup errors are only
        // logged.
        if (AppPreferences.instance != null) {
            try {
                Integer th = Integer.valueOf(AppPreferences.instance.getTheme());
                switch (th) {
                    case 1:
                        setTheme(R.style.TwsDarkTheme);
                        break;
                    case 0:
                        setTheme(R.style.TwsLightTheme);
                }
            } catch (Throwable th) {
                Log.e("aTws", "Theme setting for LauncherActivity is failed", th);
            }
        }
        // The theme must be set before setContentView for the inflated views to use it.
        setContentView(R.layout.launcher);
        ((TextView) findViewById(R.id.crashNoticeTextView)).setText(AppStrings.replaceTokens(getString(R.string.CRASH_NOTIFICATION), "${mobileTws}"));
        m_continueButton = findViewById(R.id.continueButton);
        m_continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toast uses the application context because startApp has already finished
                // this activity.
                startApp();
                Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.uploadButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadErrorReport();
                Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
            }
        });
        m_copyAndEmailPanel = findViewById(R.id.copyAndEmailPanel);
        m_logHintView = (TextView) findViewById(R.id.logHintTextView);
        m_logContentView = (TextView) findViewById(R.id.logContentTextView);
    }

    /**
     * Handed to sendAutomatedReport together with crashDialogRunnable; running it starts the app.
     */
    private final Runnable restartRunnable = new Runnable() {
        public void run() {
            startApp();
        }
    };

    private final Runnable crashDialogRunnable = new Runnable() {
        public void run() {
            // With no recorded start-up error the dialog is created as non-fatal and dismissing it
            // starts the app; with an error, dismissing leaves the user on this screen.
            boolean nonFatalMessage = TwsApp.getInstance().getStartupError() == null;
            AlertDialog dialog = ViewUtils.createUploadDialog(LauncherActivity.this, nonFatalMessage);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (TwsApp.getInstance().getStartupError() == null) {
                        startApp();
                    }
                }
            });

            dialog.show();
        }
    };

    /**
     * Reveals the copy and email panel, the hint and the stack trace; called from onCreate and
     * again by uploadErrorReport when the upload throws, which rebinds the same listeners.
     */
    public void showCrashReport(Throwable th) {
        m_copyAndEmailPanel.setVisibility(View.VISIBLE);
        findViewById(R.id.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyLogToClipboard();
            }
        });
        findViewById(R.id.emailButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendReportByEmail();
            }
        });
        String token = "${companyEmail}";
        String logHint = getString(R.string.CRASH_SELECT_LOG);
        CharSequence hintText = null;
        String customEmail = AppStrings.getCustomToken(token);
        // When the hint contains the token, it is replaced by the custom email and that range
        // becomes a clickable span that sends the report. Example: hint "Send to ${companyEmail}
        // now" gives index 8, and a 10-character email spans characters 8 to 18.
        int index = logHint.indexOf(token);
        if (index > -1) {
            String copy = logHint.substring(0, index) + customEmail + logHint.substring(index + token.length());
            SpannableString ss = new SpannableString(copy);
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    sendReportByEmail();
                }
            };
            ss.setSpan(cs, index, index + customEmail.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            hintText = ss;
        } else {
            hintText = logHint;
        }

        m_logHintView.setText(hintText);
        m_logHintView.setVisibility(View.VISIBLE);

        String trace = Log.getStackTraceString(th);
        // The trace is prefixed with the same fixed string used by copyLogToClipboard and the
        // email subject.
        m_logContentView.setText("8.4.54\n\n" + trace);
        m_logContentView.setVisibility(View.VISIBLE);

        try {
            // The simulate-crash checkbox appears only when that preference is already on;
            // unchecking it clears the preference for the next start.
            if (AppPreferences.instance != null && AppPreferences.instance.isCrashOnInit()) {
                CheckBox crashOnInit = (CheckBox) findViewById(R.id.simulateCrashOnInit);
                crashOnInit.setChecked(true);
                crashOnInit.setVisibility(View.VISIBLE);
                crashOnInit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppPreferences.instance.setCrashOnInit(isChecked);
                    }
                });
            }
        } catch (Throwable tr) {
            Log.e("aTws", "crashOnInit setting for LauncherActivity is failed", tr);
        }
    }


    private void handleLaunch(Bundle savedInstanceState) {
        TwsPlatform twsPlatform = TwsPlatform.getInstance();
        BaseTwsPlatform.ApplicationType appType = twsPlatform != null ? twsPlatform.getApplicationType() : null;
        // Null saved state marks a first creation; a recreated activity never takes the restart
        // branch below.
        boolean firstStart = savedInstanceState == null;
        boolean startupActivityStarted = StartupActivity.isStarted();
        String debugMessage = String.format("LauncherActivity.onCreate() " +
                "startupStarted=%s; TwsPlatform.instantiated=%s; firstStart=%s", startupActivityStarted,
                (appType != null ? (appType == BaseTwsPlatform.ApplicationType.TwsApp ? "by TwsApp" : "by RaltaRa Service") :
                        "NOT"), firstStart);
        LogUtils.logValue(debugMessage, true);

        ViewUtils.setupActivity(this);
        LogUtils.logRecord("Launcher intent URI: " + getIntent().toURI());

        // A second launcher task records the demo login time and finishes without starting
        // anything.
        if (DemoAutoLogin.hasMultiActivityTask(this)) {
            LogUtils.logFailure("Duplicate task run detected exiting..");
            DemoAutoLogin.recordDemoLoginTime(getIntent());
            finish();
        } // does app start from scratch
        else if (firstStart && appType != null && appType == BaseTwsPlatform.ApplicationType.TwsApp) {
            LogUtils.logVerbose("first LauncherActivity creating on instantiated TwsPlatform");
            if (startupActivityStarted) {
                LogUtils.logVerbose("startup activity was already started " +
                        "- need to restart the process");
                twsPlatform.releaseResources(true);
                CrashHandler.restartOnCrash(true);
            }
            finish();
        } else {
            // Only this branch configures the login monitor and may start the app.
            SessionClient.configureLoginMonitor();

            if (TradingControl.isTestBuild()) {
                TwsToolbar twsToolbar = (TwsToolbar) findViewById(R.id.twsToolbar0);
                twsToolbar.setTitleText("IB Probability Lab");
            }

            // Restored instances carry stay_on_rotate from onSaveInstanceState, so they keep
            // showing the continue button instead of restarting.
            boolean stayOnRotate = savedInstanceState == null ? false : savedInstanceState.getBoolean("atws.launcher.crash.stay_on_rotate", false);
            if (CrashHandler.recentCrash() || stayOnRotate) {
                LogUtils.logRecord("Crash report found ! Requesting upload ...");
                m_continueButton.setVisibility(View.VISIBLE);
            } else {
                LogUtils.logRecord("Starting in regular manner");
                startApp();
            }
        }
    }

    private void startApp() {
        // set the app ready before the start.
        TwsApp.getInstance().setReady(true);
        NotificationHelper.cancelFyiNotifications(this);
        Intent i = new Intent(this, StartupActivity.class);
        // Demo auto-login extras are copied onto the StartupActivity intent.
        DemoAutoLogin.addDemoAutoLoginExtra(this, i);
        startActivity(i);
        // Finishing removes the launcher from the back stack, so back from StartupActivity does
        // not return here.
        finish();
    }

    private void uploadErrorReport() {
        try {
            // If the uploader throws, the screen switches to that failure's trace.
            ErrorReportUploader.sendAutomatedReport(this, restartRunnable, crashDialogRunnable);
        } catch (Throwable th) {
            Log.e("aTws", "Uploader.uploadErrorReport() error", th);
            showCrashReport(th);
        }
    }

    private void copyLogToClipboard() {
        String clipLabel = getString(R.string.CRASH_CLIPBOARD_LABEL);
        String clipText = "";
        try {
            // Reads logcat fresh; if that fails, the clipboard gets the trace already shown plus
            // the trace of the read failure.
            clipText = "8.4.54\n\n" + ErrorReportUploader.readLogcat();
        } catch (Throwable tr) {
            Log.e("aTws", "Uploader.getSystemLog() error", tr);
            clipText = m_logContentView.getText().toString() + "\n\nUploader.getSystemLog() error " +
                    "when tried to get System Log during crash report.\n\n" +
                    Log.getStackTraceString(tr);
        }
        ClipData clip = ClipData.newPlainText(clipLabel, clipText);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);

        Toast toast = Toast.makeText(this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void sendReportByEmail() {
        try {
            String token = "${companyEmail}";
            String recepient = AppStrings.getCustomToken(token);
            // The subject joins the ${mobileTws} token value, the fixed prefix string and the
            // device description.
            String title = "Error report on Android " + AppStrings.getCustomToken("${mobileTws}") + " 8.4.54" + ViewUtils.getDeviceDescription();
            String message = "";
            // Same fallback as copyLogToClipboard: the shown trace plus the read failure's trace.
            try {
                message = ErrorReportUploader.readLogcat();
            } catch (Throwable tr) {
                Log.e("aTws", "Uploader.getSystemLog() error", tr);
                message = m_logContentView.getText().toString() + "\n\nUploader.getSystemLog() error " +
                        "when tried to get System Log during crash report.\n\n" +
                        Log.getStackTraceString(tr);
            }

            ViewUtils.sendEmail(this, recepient, title, message, null);
        } catch (Throwable th) {
            // Any failure is only logged; the user gets no feedback.
            Log.e("aTws", "Uploader.sendViaEmail() is failed", th);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling the whole process is killed.
        BaseTwsPlatform.killApp();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 10 gets the uploader's progress dialog; other ids fall back to the default.
        return id == 10 ? ErrorReportUploader.createProgressDialog(this) :
                super.onCreateDialog(id);
    }
}
