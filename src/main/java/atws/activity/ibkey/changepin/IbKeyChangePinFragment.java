/*
 * Holds the Change PIN form with four text fields: user name, password, current PIN and new PIN.
 * The button and the Enter key on the new-PIN field both call submit. Submit passes the raw text
 * of all four fields to the ChangePinListener, which is set by the controller. The controller then
 * reports back, calling the show*Status methods to mark each field and clearPins after a result.
 */
package atws.activity.ibkey.changepin;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.ibkey.IbKeyPinError;
import atws.shared.lang.ResourceLookup;

/**
 * Change PIN form: the user's login (user name and password), the current PIN and the new PIN.
 */
public class IbKeyChangePinFragment extends IbKeyBaseFragment {

    /**
     * Receives the four values as typed. All checks are left to the listener.
     */
    interface ChangePinListener {
        void onChangePin(String userName, String password, String currentPin, String newPin);
    }

    private ChangePinListener listener;
    private TextInputLayout userNameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout currentPinLayout;
    private TextInputLayout newPinLayout;

    void setListener(ChangePinListener listener) {
        this.listener = listener;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_change_pin_fragment, container, false);
        userNameLayout = (TextInputLayout) root.findViewById(R.id.username_holder);
        passwordLayout = (TextInputLayout) root.findViewById(R.id.password_holder);
        currentPinLayout = (TextInputLayout) root.findViewById(R.id.pin_holder);
        newPinLayout = (TextInputLayout) root.findViewById(R.id.repeat_pin_holder);
        // The new-PIN field uses the repeat_pin_holder view, but its hint is overwritten here with
        // the "Change PIN" text.
        newPinLayout.setHint(ResourceLookup.getString(R.string.CHANGE) + " " + ResourceLookup.getString(R.string.IBKEY_PIN));

        userNameLayout.getEditText().setFilters(getUserNameFilters());
        // The password field gets the digit filters, while both PIN fields share one filter array
        // from getPinFilters().
        passwordLayout.getEditText().setFilters(getDigitsFilters());
        InputFilter[] pinFilters = getPinFilters();
        currentPinLayout.getEditText().setFilters(pinFilters);
        newPinLayout.getEditText().setFilters(pinFilters);
        // Each field's text is watched through the base class's watchTextChanges.
        for (TextInputLayout layout : new TextInputLayout[]{userNameLayout, passwordLayout, currentPinLayout, newPinLayout}) {
            watchTextChanges(layout);
        }

        root.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Pressing Enter in the last field submits the same way as the action button.
        ActivityUtils.setOnEnterAction(getContext(), newPinLayout.getEditText(), new Runnable() {
            @Override
            public void run() {
                submit();
            }
        });
        return root;
    }

    private void submit() {
        // Submits are ignored until the controller has set a listener and while the fragment is
        // not resumed.
        if (listener != null && isResumed()) {
            listener.onChangePin(text(userNameLayout), text(passwordLayout), text(currentPinLayout), text(newPinLayout));
        }
    }

    private static String text(TextInputLayout layout) {
        return layout.getEditText().getText().toString();
    }

    void showUserNameStatus(IbKeyPinError status) {
        applyError(userNameLayout, status);
    }

    void showPasswordStatus(IbKeyPinError status) {
        applyError(passwordLayout, status);
    }

    void showCurrentPinStatus(IbKeyPinError status) {
        applyError(currentPinLayout, status);
    }

    void showNewPinStatus(IbKeyPinError status) {
        applyError(newPinLayout, status);
    }

    /**
     * Only the two PIN fields are emptied; the user name and password are kept for another
     * attempt.
     */
    void clearPins() {
        currentPinLayout.getEditText().setText(null);
        newPinLayout.getEditText().setText(null);
    }

    @Override
    protected int getSoftInputMode() {
        return 4;
    }
}
