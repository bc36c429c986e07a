package atws.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginActivity;
import atws.app.R;
import atws.ibkey.model.IbKeyPlatformAccessor;
import atws.shared.persistent.AppPreferences;
import standin.AuthenticatorService;
import standin.TradingServer;

/**
 * Runs the authenticator from the welcome screen against its service's stand-in on this machine,
 * which the authenticator's SERVER_URL preference names, as a user does: taps, typing, and the
 * screens the app opens and finishes (a finished one is destroyed and the one below resumed, as
 * Android does). One run a test class: each class starts the app in a JVM of its own.
 */
public class AuthenticatorRun {

    static final String USER = "jdoe";
    static final String PASSWORD = "longpassword12";
    static final String PIN = "135790";

    final AuthenticatorService service;
    /** The screens open, the one in front last; a finished one is destroyed and the one below resumed, as Android does. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    AuthenticatorRun() throws Exception {
        app.TestDevice.setAndroidId();
        service = new AuthenticatorService();
        service.addUser(USER, PASSWORD, "5551234");
        new IbKeyPlatformAccessor(RuntimeEnvironment.getApplication()).matchesPref("SERVER_URL", service.url());
    }

    void close() {
        service.close();
    }

    /** The app's start-up from a tap on its icon to the welcome screen. */
    void start() throws Exception {
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screens.push(Robolectric.buildActivity(LauncherActivity.class, tap).setup());
        until(() -> screen() instanceof WelcomeActivity, 30000);
    }

    /** Register second factor, the info screen's Continue, log in, the phone's text, the code and the PIN twice. */
    void activate() throws Exception {
        logIn();
        activateWithTheText();
    }

    /** From the passed login on: the phone's text, the code and the PIN twice, and the activation's success. */
    void activateWithTheText() throws Exception {
        until(() -> screen().findViewById(R.id.sms_btn) != null, 20000);
        tap(R.id.sms_btn);
        until(() -> screen().findViewById(R.id.activation_code_holder) != null, 20000);
        type(R.id.activation_code_holder, service.lastText());
        type(R.id.pin_holder, PIN);
        type(R.id.repeat_pin_holder, PIN);
        tap(R.id.actionButton);
        until(() -> shows(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE), 20000);
    }

    /** The user's debit card at the service, the authenticator activated, Done back on the welcome screen, and its debit card tapped. */
    void activateAndOpenTheDebitCard(String prn, int spendable) throws Exception {
        service.addDebitCard(USER, prn, spendable);
        activate();
        tap(R.id.positiveButton); // Done: back on the welcome screen, which offers the card
        until(() -> screen() instanceof WelcomeActivity && screen().findViewById(R.id.welcome_debit_card).isShown(), 20000);
        tap(R.id.welcome_debit_card);
    }

    /** The app's start-up, Register second factor from the welcome screen, the info screen's Continue, the user's name and password, and log in. */
    void logIn() throws Exception {
        start();
        register();
    }

    /** Register second factor from the welcome screen, the info screen's Continue, the user's name and password, and log in. */
    void register() throws Exception {
        tap(R.id.welcome_register);
        until(() -> screen().findViewById(R.id.continue_btn) != null, 10000);
        tap(R.id.continue_btn);
        until(() -> screen().findViewById(R.id.username_holder) != null, 10000);
        type(R.id.username_holder, USER);
        type(R.id.password_holder, PASSWORD);
        tap(R.id.actionButton);
    }

    /** The authenticator activated, Done back on the welcome screen, the trading server's stand-in asking for the
     *  authenticator's approval of the user's login, the host setting pointing at it, and Trade: the login screen. */
    void activateAndOpenTheLoginScreen() throws Exception {
        activate();
        tap(R.id.positiveButton); // Done: back on the welcome screen
        until(() -> screen() instanceof WelcomeActivity, 10000);
        TradingServer server = ServerLogin.server();
        server.authenticator(service, USER, "654321");
        AppPreferences.instance.setFarm("localhost:" + server.port());
        tap(R.id.welcome_trade);
        until(() -> screen() instanceof LoginActivity, 20000);
    }

    /** The phone turned: the screen in front is made again from its saved state, as Android does on a rotation. */
    void turn() {
        screens.peek().recreate();
    }

    Activity screen() {
        return screens.peek().get();
    }

    /** Whether a screen of this type is open, in front or below it (not finished). */
    boolean isOpen(Class<? extends Activity> type) {
        return screens.stream().anyMatch(s -> type.isInstance(s.get()) && !s.get().isFinishing());
    }

    /** A tap on the view, which a user can tap only when it is enabled. */
    void tap(int id) {
        View view = screen().findViewById(id);
        if (!view.isEnabled()) {
            throw new IllegalStateException(screen().getResources().getResourceEntryName(id) + " is disabled");
        }
        view.performClick();
    }

    void type(int holder, String text) {
        ((TextInputLayout) screen().findViewById(holder)).getEditText().setText(text);
    }

    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    boolean shows(int string) {
        return texts(screen().getWindow().getDecorView(), new ArrayList<>()).contains(screen().getString(string));
    }

    /** Idles the app, starting each screen it opens and closing each it finishes, until the condition holds. */
    void until(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                screens.peek().pause().stop();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screens.push(Robolectric.buildActivity(type, next).setup());
            } else if (screen().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().start().resume();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }
}
