/*
 * Collects a demo login email, an optional password and confirmation, and a yes/no email-consent
 * choice, then passes LoginCredentials to the DemoLoginHost. The login type from the arguments
 * bundle decides which fields are required. When a demo account is stored, the dialog shows the
 * saved email with a change button; that button deletes the stored account and switches to email
 * entry. updateViews redraws visibility, focus order, button labels and titles from userMode.
 * Validation runs from the positive button and from typing in the last required field, and success
 * calls onUserSaved and dismisses.
 */
package atws.shared.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;
import app.login.LoginCredentials;

import atws.shared.R;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.ViewUtils;

public class DemoLoginDialog extends SafeAlertDialog {
    private final DemoLoginHost host;

    private final EditText emailField;
    private final EditText confirmPasswordField;
    private final TextView subtitleView;
    private final TextView titleView;
    private final TextView savedEmailView;
    private final Button changeButton;
    private final View passwordView;
    private final EditText passwordField;
    private final CheckBox rememberMeBox;
    private final TextView gdprInfoText;
    private final RadioGroup gdprEmailButtons;

    /**
     * Loaded from SharedPersistentStorage in loadCurrentUser; null means no stored account, and
     * userMode then follows the login type.
     */
    private LoginCredentials demoCredentials;
    /**
     * SAVED_USER shows the stored email read-only; every other mode counts as editing.
     */
    private DemoUserMode userMode = DemoUserMode.SAVED_USER;
    /**
     * True when the arguments carried an email; keeps the email field disabled and the subtitle
     * hidden.
     */
    private boolean emailPreset = false;
    private DemoLoginType loginType;
    private final int defaultTextColor = ViewUtils.resolveColor(getContext(), android.R.attr.textColor);
    private final int alertColor = ViewUtils.resolveColor(getContext(), R.attr.negative_red_100);
    private final int normalTextColor = ViewUtils.resolveColor(getContext(), R.attr.secondary_text);
    /**
     * True when the last check found no consent button checked; saved across recreation and used
     * to color the consent text.
     */
    private boolean gdprAlert = false;

    public DemoLoginDialog(final DemoLoginHost host, Bundle arguments) {
        super(host.getContext());

        View content = LayoutInflater.from(getContext()).inflate(R.layout.demo_mail_popup_content, null);
        setView(content);

        View title = LayoutInflater.from(getContext()).inflate(R.layout.app_compat_dialog_title, null);
        setCustomTitle(title);
        titleView = (TextView) title.findViewById(R.id.title);
        subtitleView = (TextView) title.findViewById(R.id.subtitle);

        this.host = host;

        emailField = (EditText) content.findViewById(R.id.mail);
        savedEmailView = (TextView) content.findViewById(R.id.saved_mail);

        changeButton = (Button) content.findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the typed and shown email, the stored account and the consent choice
                // before switching to email-only entry.
                emailField.setText("");
                savedEmailView.setText("");
                SharedPersistentStorage.getInstance().setDemoAccount(null);
                clearGdprChoice();
                userMode = DemoUserMode.ADD_NEW_EMAIL_ONLY;
                resetMode();
            }
        });
        passwordView = content.findViewById(R.id.demo_pwd_view);
        passwordField = (EditText) content.findViewById(R.id.password);
        confirmPasswordField = (EditText) content.findViewById(R.id.confirm_password);

        rememberMeBox = (CheckBox) content.findViewById(R.id.remember_me);
        rememberMeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.instance.setStoreDemoPwd(rememberMeBox.isChecked());
            }
        });
        rememberMeBox.setChecked(AppPreferences.instance.isStoreDemoPwd());

        gdprInfoText = (TextView) content.findViewById(R.id.gdpr_info_text);
        gdprEmailButtons = (RadioGroup) content.findViewById(R.id.gdpr_email_buttons);

        // Typing submits only from the last field the current login type needs; for example,
        // EMAIL_AND_PWD submits on password changes but not on email changes.
        ViewUtils.addTextChangedAction(host.getContext(), emailField, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_ONLY) submitIfValid();
            }
        });

        ViewUtils.addTextChangedAction(host.getContext(), passwordField, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_AND_PWD) submitIfValid();
            }
        });
        ViewUtils.addTextChangedAction(host.getContext(), confirmPasswordField, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_AND_PWD_CONFIRM) submitIfValid();
            }
        });

        gdprEmailButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateGdprState();
            }
        });

        // Declares both buttons with placeholder labels; updateViews sets their real text and
        // click listeners.
        setButton(DialogInterface.BUTTON_POSITIVE, " ", (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, " ", (DialogInterface.OnClickListener) null);

        // Runs last because loadArguments uses the views assigned above.
        loadArguments(arguments);
    }

    private void submitCredentials() {
        final String login, password, confirmPassword;
        // The email comes from the editable field while editing and from the saved-email view
        // otherwise.
        if (userMode.isEditing()) {
            login = emailField.getText().toString().trim();
        } else {
            login = savedEmailView.getText().toString().trim();
        }

        // Whether a password is read depends on the login type's mode, not on the current
        // userMode.
        if (getLoginMode().requiresPassword()) {
            password = passwordField.getText().toString().trim();
        } else {
            password = null;
        }

        if (loginType == DemoLoginType.EMAIL_AND_PWD_CONFIRM) {
            confirmPassword = confirmPasswordField.getText().toString().trim();
        } else {
            confirmPassword = null;
        }

        // Checks run in this order: empty email, invalid email, missing password, confirmation
        // mismatch, missing consent. The first failure shows a toast and nothing is sent. An empty
        // confirmation skips the mismatch check; for example, a confirmation of "abc" against a
        // password of "abd" fails it.
        if (LogUtils.isEmpty(login)) {
            Toast.makeText(host.getContext(), R.string.PLEASE_ENTER_MAIL, Toast.LENGTH_SHORT).show();
        } else if (!LoginActLogic.isValidEmail(login)) {
            Toast.makeText(host.getContext(), R.string.PLEASE_ENTER_VALID_MAIL, Toast.LENGTH_SHORT).show();
        } else if (LogUtils.isEmpty(password) && getLoginMode().requiresPassword()) {
            Toast.makeText(host.getContext(), R.string.ENTER_PASSWORD, Toast.LENGTH_SHORT).show();
        } else if (LogUtils.isNotEmpty(confirmPassword) && !LogUtils.isEqual(confirmPassword, password)) {
            Toast.makeText(host.getContext(), R.string.PASSWORD_DOES_NOT_MATCH_CONFIRM_PASSWORD, Toast.LENGTH_SHORT).show();
        } else if (!updateGdprState()) { // not selected radio button
            Toast.makeText(getContext(), R.string.PLEASE_SELECT_YES_OR_NO, Toast.LENGTH_SHORT).show();
        } else {
            // getGdprAllowed is non-null here because updateGdprState has just returned true.
            LoginCredentials lc = new LoginCredentials(login, password, getGdprAllowed());
            host.onUserSaved(lc);
            dismiss();
        }
    }

    private int getDialogWidth() {
        // For example, a 1000 px screen gives 980 px, which is then capped by the maximum popup
        // width.
        int width = (int) (ViewUtils.getScreenWidth(getContext()) * 0.98);
        int maxWidth = ResourceLookup.getDimensionPixels(R.dimen.max_demo_mail_popup_width);
        return Math.min(width, maxWidth);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // The mode is saved as its ordinal, and restoring indexes values(), so reordering
        // DemoUserMode changes what saved state means.
        bundle.putInt("ADD_USER_MODE", userMode.ordinal());
        bundle.putBoolean("GDPR_ALERT", gdprAlert);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (bundle != null) {
            // -1 means no mode was saved, and the current mode is kept.
            int orderIndex = bundle.getInt("ADD_USER_MODE", -1);
            if (orderIndex != -1) {
                userMode = DemoUserMode.values()[orderIndex];
                resetMode();
            }
            gdprAlert = bundle.getBoolean("GDPR_ALERT");
            gdprInfoText.setTextColor(gdprAlert ? alertColor : normalTextColor);
        }
    }

    private void submitIfValid() {
        // Reloads the stored account and redraws after every attempt, whether or not it succeeded.
        submitCredentials();
        loadCurrentUser();
    }

    private DemoUserMode getLoginMode() {
        // Requires loginType, which is set only when loadArguments receives a bundle.
        return loginType.getUserMode();
    }

    private void dismissDialog() {
        dismiss();
    }

    private void resetMode() {
        updateViews(false);
    }

    private void updateViews(boolean bindCallbacks) {
        // While editing, the password view is hidden only in email-only mode and the confirmation
        // field is shown only in CONFIRM_PWD. Focus moves from email to password to confirmation,
        // and -1 ends the chain. The email field is locked in CONFIRM_PWD or when it was preset.
        if (userMode.isEditing()) {
            passwordView.setVisibility(userMode == DemoUserMode.ADD_NEW_EMAIL_ONLY ? View.GONE : View.VISIBLE);
            confirmPasswordField.setVisibility(userMode == DemoUserMode.CONFIRM_PWD ? View.VISIBLE : View.GONE);
            emailField.setNextFocusDownId(passwordField.getVisibility() == View.VISIBLE ? passwordField.getId() : -1);
            passwordField.setNextFocusDownId(confirmPasswordField.getVisibility() == View.VISIBLE ? confirmPasswordField.getId() : -1);
            rememberMeBox.setChecked(AppPreferences.instance.isStoreDemoPwd());
            emailField.setEnabled(userMode != DemoUserMode.CONFIRM_PWD && !emailPreset);
        } else {
            passwordView.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            rememberMeBox.setVisibility(View.GONE);
        }
        ViewUtils.setVisible(emailField, userMode.isEditing());
        ViewUtils.setVisible(savedEmailView, !userMode.isEditing());
        ViewUtils.setVisible(changeButton, !userMode.isEditing());
        if (!userMode.isEditing()) {
            ViewUtils.hideKeyboard(host.getContext(), emailField.getWindowToken());
        }

        Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE);

        // Only show() passes true, after super.show(); other calls skip binding and only
        // null-check the buttons.
        if (bindCallbacks) { // button callbacks
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitIfValid();
                }
            });
        }
        if (negativeButton != null) {
            negativeButton.setTextColor(defaultTextColor);
            negativeButton.setText(ResourceLookup.getString(R.string.CANCEL));
            negativeButton.invalidate();
        }
        if (positiveButton != null) {
            positiveButton.setText(ResourceLookup.getString(R.string.TRY_DEMO));
            positiveButton.invalidate();
        }

        String title, subtitle;
        if (userMode.isEditing()) {
            title = ResourceLookup.getString(R.string.ENTER_EMAIL);
            subtitle = ResourceLookup.getString(R.string.ENTER_YOUR_EMAIL_DEMO_HINT);
            if (userMode == DemoUserMode.CONFIRM_PWD) {
                title = ResourceLookup.getString(R.string.CONFIRM_PASSWORD);
                subtitle = ResourceLookup.getString(R.string.CONFIRM_DEMO_PASSWORD_HINT);
            } else if (userMode == DemoUserMode.PWD_LOGIN) {
                title = ResourceLookup.getString(R.string.ENTER_EMAIL_AND_PASSWORD);
                subtitle = ResourceLookup.getString(R.string.ENTER_YOUR_EMAIL_AND_PWD_DEMO_HINT);
            }
        } else {
            title = ResourceLookup.getString(R.string.RETURN_TO_THE_DEMO);
            // This branch runs only in SAVED_USER, and loadCurrentUser leaves that mode only when
            // stored credentials exist.
            savedEmailView.setText(demoCredentials.getLogin());
            // Prefills the consent choice from the stored credentials' isPaper flag.
            gdprEmailButtons.check(demoCredentials.isPaper() ? R.id.gdpr_email_allow : R.id.gdpr_email_deny);
            subtitle = "";
        }
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // The subtitle appears only when it is non-empty and the email was not preset.
        subtitleView.setVisibility(LogUtils.isNotEmpty(subtitle) && !emailPreset ? View.VISIBLE : View.GONE);
    }

    private void clearGdprChoice() {
        gdprEmailButtons.clearCheck();
        gdprAlert = false;
        gdprInfoText.setTextColor(gdprAlert ? alertColor : normalTextColor);
    }

    private Boolean getGdprAllowed() {
        // Null when neither consent button is checked.
        boolean valid = updateGdprState();
        return valid ? gdprEmailButtons.getCheckedRadioButtonId() == R.id.gdpr_email_allow : null;
    }

    private boolean updateGdprState() {
        // Valid only when one of the two consent buttons is checked. The alert color is updated as
        // a side effect, which is why the radio listener calls this method.
        boolean valid = gdprEmailButtons.getCheckedRadioButtonId() == R.id.gdpr_email_allow
                || gdprEmailButtons.getCheckedRadioButtonId() == R.id.gdpr_email_deny;
        gdprAlert = !valid;
        gdprInfoText.setTextColor(gdprAlert ? alertColor : normalTextColor);
        return valid;
    }

    @Override
    public void show() {
        // Places the window at the bottom right with the computed width and the slide animation
        // before the base show.
        Window window = getWindow();
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        layout.copyFrom(window.getAttributes());
        layout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layout.width = getDialogWidth();
        layout.windowAnimations = R.style.SlideFromBottomAnimation;
        window.setAttributes(layout);
        super.show();
        updateViews(true);
    }

    private void loadCurrentUser() {
        demoCredentials = SharedPersistentStorage.getInstance().getDemoAccount();
        // With no stored account, the mode follows the login type; otherwise the current mode is
        // kept.
        if (demoCredentials == null) {
            userMode = getLoginMode();
        }
        resetMode();
    }

    public void loadArguments(Bundle bundle) {
        if (bundle != null) {
            // Enum valueOf throws when the type string is missing or is not a DemoLoginType name.
            loginType = DemoLoginType.valueOf(bundle.getString("atws.demo.user.email.login.type"));
            String email = bundle.getString("atws.demo.user.email");
            if (email != null) {
                emailPreset = true;
                userMode = DemoUserMode.ADD_NEW_EMAIL_ONLY;
                titleView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
            } else {
                emailPreset = false;
                userMode = DemoUserMode.SAVED_USER;
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.VISIBLE);
            }
            emailField.setText(email == null ? "" : email);
            savedEmailView.setText("");
            passwordField.setText("");
        }
        loadCurrentUser();
        // Runs last, so the dialog starts with no consent choice checked, even after updateViews
        // prefilled one for a saved user.
        clearGdprChoice();
    }

    private enum DemoUserMode {
        SAVED_USER, ADD_NEW_EMAIL_ONLY, PWD_LOGIN, CONFIRM_PWD;

        boolean isEditing() {
            return this != SAVED_USER;
        }

        boolean requiresPassword() {
            return this == PWD_LOGIN || this == CONFIRM_PWD;
        }
    }

    public enum DemoLoginType {
        /**
         * Each login type maps to the editing mode that sets which fields are shown and required.
         */
        EMAIL_ONLY(DemoUserMode.ADD_NEW_EMAIL_ONLY),
        EMAIL_AND_PWD(DemoUserMode.PWD_LOGIN),
        EMAIL_AND_PWD_CONFIRM(DemoUserMode.CONFIRM_PWD);

        final DemoUserMode userMode;

        DemoUserMode getUserMode() {
            return userMode;
        }

        DemoLoginType(DemoUserMode userLoginType) {
            this.userMode = userLoginType;
        }
    }
}
