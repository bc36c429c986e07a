/*
 * Reads the challenge mode from its arguments when the fragment is initialised, then builds the
 * screen in createView, where the mode and the argument flags decide which inputs and buttons are
 * visible. Every button only forwards to the ChallengeListener, and the pin field's enter key and
 * the action button both lead to generate(). The public methods (reset, clearPin, showPasscode,
 * the error setters and setFirstUser) may be called before the view exists: they check a view
 * field first and do nothing, except setFirstUser, which stores its flag for createView to apply.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.ibkey.IbKeyPinError;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

/**
 * The IB Key authentication screen: the PIN (and, when the mode asks for it, the challenge) is
 * entered and a passcode generated; screens that show the passcode themselves display it until it
 * is dismissed. Also offers enabling a user, changing the PIN, changing the device, read-only
 * access and cancel, each reported to the {@link ChallengeListener}.
 */
public class IbKeyChallengeFragment extends IbKeyBaseFragment {

    /**
     * Argument keys. The mode is stored by its ordinal, so reordering the ChallengeMode constants
     * changes what existing arguments mean.
     */
    private static final String MODE_KEY = "IbKeyChallengeFragment.mode";
    private static final String IGNORE_SEAMLESS_KEY = "IbKeyChallengeFragment.ignoreSeamless";
    private static final String PIN_MODE_KEY = "IbKeyChallengeFragment.pinMode";

    public interface ChallengeListener {
        void onGenerate(String passcode, String challenge);

        void onNamePlateClick();

        void onEnableUser();

        void onChangePin();

        void onChangeDevice();

        void onReadOnly();

        /** The user cancelled the screen; type is the challenge mode's ordinal. */
        void onCancel(int type);

        /** The shown passcode was dismissed; type is the challenge mode's ordinal. */
        void onDismiss(int type);
    }

    /**
     * May stay null; each click handler and generate() check it, so actions taken before
     * setListener are dropped.
     */
    private ChallengeListener listener;
    private ChallengeMode mode;
    /**
     * Kept apart from the views so that a value set before createView still takes effect when
     * applyFirstUser runs at the end of createView.
     */
    private boolean firstUser;
    private TextInputLayout challengeLayout;
    private TextInputLayout pinLayout;
    private View passcodePanel;
    private TextView passcodeView;
    private Button enableUserButton;
    private View changePinButton;
    private View inputPanelButton;

    /**
     * The pin-mode flag only matters with PIN_AND_CHALLENGE: for example PIN_AND_CHALLENGE with
     * pinMode true makes asksChallenge() false, so the screen asks for the PIN alone.
     */
    public static Bundle createArguments(ChallengeMode mode, boolean ignoreSeamless, boolean pinMode) {
        Bundle args = new Bundle();
        args.putInt(MODE_KEY, mode.ordinal());
        args.putBoolean(IGNORE_SEAMLESS_KEY, ignoreSeamless);
        args.putBoolean(PIN_MODE_KEY, pinMode);
        return args;
    }

    public void setListener(ChallengeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // Needs arguments made by createArguments; if the mode key is missing, getInt returns 0
        // and the first ChallengeMode constant is used.
        mode = ChallengeMode.values()[getArguments().getInt(MODE_KEY)];
    }

    /**
     * The challenge is typed in only in PIN_AND_CHALLENGE mode, and not when the screen was opened
     * for the PIN alone.
     */
    private boolean asksChallenge() {
        return mode == ChallengeMode.PIN_AND_CHALLENGE && !getArguments().getBoolean(PIN_MODE_KEY);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_challenge_fragment, container, false);
        ((TextView) root.findViewById(R.id.titleTextView)).setText(ResourceLookup.getString(R.string.AUTHENTICATE));

        challengeLayout = (TextInputLayout) root.findViewById(R.id.auth_challenge);
        pinLayout = (TextInputLayout) root.findViewById(R.id.pinHolder);
        // The filters from getPinFilters() are applied to the PIN field only; the challenge field
        // keeps its default input.
        pinLayout.getEditText().setFilters(getPinFilters());
        watchTextChanges(pinLayout);
        watchTextChanges(challengeLayout);
        // Decided once here; applyFirstUser, called at the end of this method and from
        // setFirstUser, can hide the challenge field again.
        boolean withChallenge = asksChallenge();
        ViewUtils.setVisible(challengeLayout, withChallenge);
        ViewUtils.setVisible(root.findViewById(R.id.challenge_description), withChallenge);
        if (withChallenge) {
            ((TextView) root.findViewById(R.id.challenge_description)).setText(ResourceLookup.getString(R.string.CHALLENGE_DESCRIPTION));
        }

        // passcodePanel is assigned together with the other views, so reset and showPasscode use
        // it as the sign that the view exists.
        passcodePanel = root.findViewById(R.id.messageTextView);
        passcodeView = (TextView) root.findViewById(R.id.contentTextView);

        inputPanelButton = root.findViewById(R.id.actionButton);
        inputPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });
        // Pressing enter in the PIN field takes the same path as the action button.
        ActivityUtils.setOnEnterAction(getContext(), pinLayout.getEditText(), new Runnable() {
            @Override
            public void run() {
                generate();
            }
        });

        root.findViewById(R.id.company_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNamePlateClick();
                }
            }
        });
        root.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The passcode, errors, challenge text and PIN are all cleared before the listener
                // hears of the dismissal, so the screen is back at empty entry when onDismiss
                // runs.
                reset();
                clearPin();
                if (listener != null) {
                    listener.onDismiss(mode.ordinal());
                }
            }
        });

        enableUserButton = (Button) root.findViewById(R.id.activationButton);
        enableUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEnableUser();
                }
            }
        });
        Button changePin = (Button) root.findViewById(R.id.change_button);
        changePin.setText(ResourceLookup.getString(R.string.CHANGE) + " " + ResourceLookup.getString(R.string.IBKEY_PIN));
        changePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChangePin();
                }
            }
        });
        changePinButton = changePin;

        // Another device can only take over a login authentication (PIN modes).
        View changeDevice = root.findViewById(R.id.auth_change_device);
        // Shown only in PIN mode, so PIN_AND_CHALLENGE screens never offer it.
        ViewUtils.setVisible(changeDevice, mode == ChallengeMode.PIN);
        changeDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChangeDevice();
                }
            }
        });
        // Read-only access is offered to a PIN login that is not a seamless one.
        View readOnly = root.findViewById(R.id.auth_read_only_submit);
        // Hidden in any mode other than PIN, and also in PIN mode when the ignoreSeamless argument
        // is true.
        ViewUtils.setVisible(readOnly, mode == ChallengeMode.PIN && !getArguments().getBoolean(IGNORE_SEAMLESS_KEY));
        readOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReadOnly();
                }
            }
        });
        root.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(mode.ordinal());
                }
            }
        });
        // Applies a firstUser value that setFirstUser may have stored before the views existed.
        applyFirstUser();
        return root;
    }

    private void generate() {
        // Clicks or enter presses that arrive while the fragment is not resumed are ignored. When
        // no challenge is asked, an empty string is passed instead of the hidden field's text.
        if (listener != null && isResumed()) {
            String challenge = asksChallenge() ? challengeLayout.getEditText().getText().toString() : "";
            listener.onGenerate(pinLayout.getEditText().getText().toString(), challenge);
        }
    }

    /**
     * Without any user activated there is nothing to authenticate: only enabling a user is
     * offered. Otherwise another user can be added and the PIN changed.
     */
    public void setFirstUser(boolean firstUser) {
        this.firstUser = firstUser;
        applyFirstUser();
    }

    private void applyFirstUser() {
        // Before createView has run this button is null, so only the stored flag changes.
        if (enableUserButton != null) {
            enableUserButton.setText(firstUser ? R.string.IBKEY_ENABLE_USER : R.string.ADD_USER);
            ViewUtils.setVisible(changePinButton, !firstUser);
            ViewUtils.setVisible(inputPanelButton, !firstUser);
            ViewUtils.setVisible(pinLayout, !firstUser);
            // The challenge field needs both a user already enabled and a mode that asks for the
            // challenge.
            ViewUtils.setVisible(challengeLayout, !firstUser && asksChallenge());
        }
    }

    /**
     * Back to entry: the shown passcode and the field errors are cleared.
     */
    public void reset() {
        // Does not touch the PIN: callers that also want it empty call clearPin, as the dismiss
        // button does.
        if (passcodePanel != null) {
            passcodeView.setText(null);
            ViewUtils.setVisible(passcodePanel, false);
            clearError(pinLayout);
            clearError(challengeLayout);
            challengeLayout.getEditText().setText(null);
        }
    }

    public void clearPin() {
        if (pinLayout != null) {
            pinLayout.getEditText().setText(null);
        }
    }

    /**
     * Shows the generated passcode for the user to type in elsewhere.
     */
    public void showPasscode(String passcode) {
        if (passcodePanel != null) {
            passcodeView.setText(passcode);
            ViewUtils.setVisible(passcodePanel, true);
            // The keyboard is hidden because nothing is typed while the passcode is shown; the
            // panel stays visible until reset hides it.
            ViewUtils.hideSoftKeyboard(getActivity());
        }
    }

    public void showPasscodeError(IbKeyPinError error) {
        if (pinLayout != null) {
            applyError(pinLayout, error);
        }
    }

    public void showChallengeError(IbKeyPinError error) {
        // When the challenge is not asked, its field is hidden, so the error is dropped instead of
        // being set on an invisible field.
        if (challengeLayout != null && asksChallenge()) {
            applyError(challengeLayout, error);
        }
    }

    @Override
    protected int getSoftInputMode() {
        return 4;
    }
}
