/*
 * Builds the screen where a user enters an optional activation code and a PIN, optionally
 * confirmed by a repeated PIN, and hands both strings to an ActivationListener. The static
 * argument builders fill the Bundle that initFragment and createView read back by key, and
 * initFragment must run first so the guidelines titles exist before createView uses them.
 * createView wires up the fields, the note text and the collapsible guidelines, and
 * onRestoreViewState adds watchers that clear errors as the user types. The pinMatched flag is set
 * by validatePin, or forced true when no repeat field is shown, and submitPin uses it to decide
 * between calling the listener and showing a mismatch error.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.ibkey.IbKeyPinError;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;
import app.i18n.AppStrings;

public class IbKeyEnableUserActivationFragment extends IbKeyBaseFragment {

    private TextInputLayout activationCodeHolder;
    private TextInputLayout pinHolder;
    private TextInputLayout repeatPinHolder;
    private Button actionButton;
    private TextView pinGuidelinesTitle;
    private TextView pinGuidelinesText;
    private View activationCodeHint;
    private View pinHint;

    /**
     * True when the PIN and the repeat PIN are equal. It starts false, so with the repeat field
     * shown nothing is submitted until validatePin records a match.
     */
    private boolean pinMatched;
    /**
     * Whether the guidelines text is expanded. It is saved under guidelines_open and restored in
     * createView, so the state survives recreation.
     */
    private boolean guidelinesOpen = false;

    /**
     * String resource id of the guidelines text; 0 means there are no guidelines, and both the
     * title and the text are hidden.
     */
    private int pinGuidelinesResId;
    /**
     * Guidelines title with a minus prefix for the expanded state and a plus prefix for the
     * collapsed state; both are set only when pinGuidelinesResId is nonzero.
     */
    private String expandedGuidelinesTitle;
    private String collapsedGuidelinesTitle;

    private ActivationListener listener;

    private View rootView;

    public void setListener(ActivationListener listener) {
        this.listener = listener;
    }

    /**
     * Variant without enhanced PIN: it passes enhancedPin false and 0 as the guidelines id, so the
     * repeat field and the guidelines section stay hidden.
     */
    public static Bundle createArguments(
            int title, boolean activationCode, int actionText, int noteText) {
        return createArgumentsWithPin(title, activationCode, false, actionText, 0, noteText);
    }

    /**
     * Each int parameter is a string resource id, and 0 for noteText or pinGuidelinesText means
     * none. The keys written here are the ones initFragment and createView read back, so renaming
     * one side breaks the other.
     */
    public static Bundle createArgumentsWithPin(
            int title,
            boolean activationCode,
            boolean enhancedPin,
            int actionText,
            int pinGuidelinesText,
            int noteText) {
        Bundle bundle = createTitleArguments(title);
        bundle.putBoolean("activationCode", activationCode);
        bundle.putBoolean("enhancedPin", enhancedPin);
        bundle.putInt("actionText", actionText);
        bundle.putInt("pinGuidelinesText", pinGuidelinesText);
        bundle.putInt("noteText", noteText);
        return bundle;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // Read here rather than in createView so that the prefixed titles are built once, before
        // any view uses them.
        pinGuidelinesResId = getArguments().getInt("pinGuidelinesText", 0);
        if (pinGuidelinesResId != 0) {
            String guidelines = ResourceLookup.getString(R.string.IBKEY_PIN_GUIDELINES_TITLE);
            expandedGuidelinesTitle = "\u2212 " + guidelines;
            collapsedGuidelinesTitle = "+ " + guidelines;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ibkey_enable_user_activation_fragment, container, false);
        TextView title = rootView.findViewById(R.id.titleTextView);
        activationCodeHolder = rootView.findViewById(R.id.activation_code_holder);
        activationCodeHint = rootView.findViewById(R.id.activation_code_hint);
        pinHolder = rootView.findViewById(R.id.pin_holder);
        pinHint = rootView.findViewById(R.id.pin_hint);
        repeatPinHolder = rootView.findViewById(R.id.repeat_pin_holder);
        actionButton = rootView.findViewById(R.id.actionButton);
        pinGuidelinesTitle = rootView.findViewById(R.id.pin_guidelines_title);
        pinGuidelinesText = rootView.findViewById(R.id.pin_guidelines_text);
        TextView noteText = rootView.findViewById(R.id.note_text);
        // With an activation code, the title mentions SMS and the code field shows its hint only
        // while focused. Without one, the field is removed from the layout, but submitPin still
        // reads its text.
        if (getArguments().getBoolean("activationCode")) {
            title.setText(R.string.IBKEY_ENABLE_USER_ACTIVATION_TITLE_PIN_SMS);
            activationCodeHolder.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View activationInput, boolean hasFocus) {
                    ViewUtils.setVisible(activationCodeHint, hasFocus);
                }
            });
        } else {
            title.setText(R.string.IBKEY_ENABLE_USER_ACTIVATION_TITLE_PIN);
            activationCodeHolder.setVisibility(View.GONE);
        }
        final EditText pinEditText = pinHolder.getEditText();
        final EditText pinRepeatEditText = repeatPinHolder.getEditText();
        // Both PIN fields use the same input filters from the base fragment.
        pinEditText.setFilters(getPinFilters());
        pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                ViewUtils.setVisible(pinHint, hasFocus);
            }
        });
        // Enhanced PIN mode shows a repeat field that is checked on every keystroke and again when
        // it loses focus; the Done key on that field submits.
        if (getArguments().getBoolean("enhancedPin")) {
            pinRepeatEditText.setFilters(getPinFilters());
            pinRepeatEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Non-final check: a partial repeat that is a prefix of the PIN passes. For
                    // example, PIN 1234 with repeat 12 shows no error, while repeat 13 shows the
                    // mismatch error.
                    validatePin(pinEditText.getText().toString(), s.toString(), false);
                }
            });
            pinRepeatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus (hasFocus false) makes the check final, so an incomplete repeat
                    // such as 12 against 1234 now shows the mismatch error and disables the
                    // button.
                    validatePin(pinEditText.getText().toString(), pinRepeatEditText.getText().toString(), !hasFocus);
                }
            });
            ActivityUtils.setOnDoneAction(getContext(), pinRepeatEditText, new Runnable() {
                @Override
                public void run() {
                    submitPin();
                }
            });
        } else {
            // Without a repeat field there is nothing to compare, so the PIN counts as matched and
            // submitPin goes straight to the listener.
            repeatPinHolder.setVisibility(View.GONE);
            pinMatched = true;
            // Clears the existing IME action bits and sets Send, so the keyboard's action key on
            // the single PIN field triggers submission.
            pinEditText.setImeOptions((pinEditText.getImeOptions() & ~EditorInfo.IME_MASK_ACTION) | EditorInfo.IME_ACTION_SEND);
            ActivityUtils.setOnDoneAction(getContext(), pinEditText, new Runnable() {
                @Override
                public void run() {
                    submitPin();
                }
            });
        }
        // Note text: an explicit resource wins. With none, streamline mode shows the default PIN
        // note with the ${keyApp} argument; otherwise the note is hidden.
        int noteTextResId = getArguments().getInt("noteText", 0);
        boolean streamline = IbKeyEnableUserActivity.isStreamlineMode(getActivity());
        if (noteTextResId == 0 && streamline) {
            setHtmlText(noteText, ResourceLookup.getStringWithArg(R.string.IBKEY_PIN_NOTE, "${keyApp}"));
        } else if (noteTextResId != 0) {
            setTextRes(noteText, noteTextResId);
        } else {
            noteText.setVisibility(View.GONE);
        }

        if (pinGuidelinesResId != 0) {
            String guidelines = ResourceLookup.getString(pinGuidelinesResId);
            // Custom tokens are expanded before the HTML is rendered, and LinkMovementMethod makes
            // links in the guidelines clickable.
            guidelines = AppStrings.expandCustomTokens(guidelines);
            setHtmlText(pinGuidelinesText, guidelines);
            pinGuidelinesText.setMovementMethod(LinkMovementMethod.getInstance());
            // Saved state overrides the field so the expanded state survives recreation; without
            // saved state the field keeps its current value.
            if (savedInstanceState != null) {
                guidelinesOpen = savedInstanceState.getBoolean("guidelines_open", false);
            }
            if (guidelinesOpen) {
                pinGuidelinesTitle.setText(expandedGuidelinesTitle);
                pinGuidelinesText.setVisibility(View.VISIBLE);
            } else {
                pinGuidelinesTitle.setText(collapsedGuidelinesTitle);
                pinGuidelinesText.setVisibility(View.GONE);
            }
            pinGuidelinesTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the section and flips guidelinesOpen so that onSaveState records the
                    // latest state; on expanding, it also scrolls to the guidelines title.
                    if (guidelinesOpen) {
                        pinGuidelinesTitle.setText(collapsedGuidelinesTitle);
                        pinGuidelinesText.setVisibility(View.GONE);
                        guidelinesOpen = false;
                    } else {
                        pinGuidelinesTitle.setText(expandedGuidelinesTitle);
                        pinGuidelinesText.setVisibility(View.VISIBLE);
                        ViewUtils.scrollToView(pinGuidelinesTitle);
                        guidelinesOpen = true;
                    }
                }
            });
        } else {
            pinGuidelinesTitle.setVisibility(View.GONE);
            pinGuidelinesText.setVisibility(View.GONE);
        }

        int actionTextResId = getArguments().getInt("actionText", 0);
        actionButton.setText(actionTextResId);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the Done key both go through submitPin, so both respect the match
                // check.
                submitPin();
            }
        });
        return rootView;
    }

    /**
     * Sends the activation code and PIN to the listener only when pinMatched is true; otherwise it
     * puts the mismatch error on the repeat field. The listener must be set before the user can
     * submit.
     */
    private void submitPin() {
        if (pinMatched) {
            listener.onSubmit(activationCodeHolder.getEditText().getText().toString(), pinHolder.getEditText().getText().toString());
        } else {
            applyError(repeatPinHolder, IbKeyPinError.ERROR_PIN_MATCH);
        }
    }

    @Override
    public void onRestoreViewState(Bundle state) {
        if (getArguments().getBoolean("activationCode")) {
            activationCodeHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit to the activation code clears its error by applying SUCCEED.
                    applyError(activationCodeHolder, IbKeyPinError.SUCCEED);
                }
            });
        }
        pinHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyError(pinHolder, IbKeyPinError.SUCCEED);
                // Editing the PIN empties the repeat field, which in enhanced mode fires its
                // watcher. For example, with PIN 12 and an empty repeat, startsWith("") is true,
                // so no error shows and the button stays enabled; pinMatched is false, though, so
                // a submit shows the mismatch error.
                repeatPinHolder.getEditText().setText("");
            }
        });
    }

    @Override
    protected void onSaveState(Bundle state) {
        super.onSaveState(state);
        state.putBoolean("guidelines_open", guidelinesOpen);
    }

    /**
     * Lets the owner show a status, either an error or SUCCEED, on the activation code field.
     */
    public void showActivationCodeStatus(IbKeyPinError status) {
        applyError(activationCodeHolder, status);
    }

    public void showPinStatus(IbKeyPinError status) {
        applyError(pinHolder, status);
    }

    /**
     * Records exact equality in pinMatched, but the error and the button use a looser rule unless
     * isFinal is set: a prefix match counts. For example, with PIN 1234 and repeat 123, pinMatched
     * is false but matched is true, so there is no error and the button is enabled. With isFinal
     * true, matched is false, so the error shows and the button is disabled.
     */
    private boolean validatePin(String pin, String pinRepeat, boolean isFinal) {
        pinMatched = pin.equals(pinRepeat);
        boolean matched = isFinal ? pinMatched : pin.startsWith(pinRepeat);
        applyError(repeatPinHolder, matched ? IbKeyPinError.SUCCEED : IbKeyPinError.ERROR_PIN_MATCH);
        actionButton.setEnabled(matched);
        return pinMatched;
    }

    /**
     * Implemented by the owner to receive the activation code and PIN; onSubmit is called only
     * after the match check passes.
     */
    interface ActivationListener {
        void onSubmit(String activationCode, String pin);
    }
}
