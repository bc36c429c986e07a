/*
 * Base for PIN entry screens. It inflates the layout a subclass names, applies getPinFilters to
 * the PIN field and sends the text to the callback when the user presses either the keyboard enter
 * key or the action button. Subclasses supply the layout, the button id and any extra view setup
 * through the abstract methods. setState shows an error on the field, and any later edit clears it
 * again.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.ibkey.IbKeyPinError;
import atws.shared.ui.SimpleTextWatcher;

/**
 * Base for screens that take the authenticator's PIN and send it to a callback through the keyboard
 * enter action or the action button.
 */
public abstract class IbKeyBasePinFragment<T extends IbKeyBasePinFragment.PinCallback> extends IbKeyBaseFragment {
    private TextInputLayout pinLayout;
    protected Button actionButton;
    /**
     * May be null; submitPin does nothing until a callback is set.
     */
    private T callback;

    public interface PinCallback {
        void onPinEntered(String pin);
    }

    /**
     * Arguments every PIN screen starts from: its title.
     */
    protected static Bundle createBaseArguments(int titleRes) {
        return IbKeyBaseFragment.createTitleArguments(titleRes);
    }

    protected String getPin() {
        // Returns null before createView has found the PIN field.
        return pinLayout != null ? pinLayout.getEditText().getText().toString() : null;
    }

    public void setCallback(T callback) {
        this.callback = callback;
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResId(), container, false);

        pinLayout = (TextInputLayout) root.findViewById(R.id.pinHolder);
        pinLayout.getEditText().setFilters(getPinFilters());

        actionButton = (Button) root.findViewById(getButtonId());
        ActivityUtils.setOnEnterAction(getContext(), pinLayout.getEditText(), new Runnable() {
            public void run() {
                submitPin();
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitPin();
            }
        });

        // Runs last so the subclass can rely on the PIN field and action button already being set
        // up.
        initViews(root);

        return root;
    }

    protected abstract int getLayoutResId();

    protected abstract int getButtonId();

    protected abstract void initViews(View root);

    @Override
    public void onRestoreViewState(Bundle savedInstanceState) {
        // Any edit resets the field to the SUCCEED state, which clears an error shown by setState.
        if (pinLayout != null) {
            pinLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    applyError(pinLayout, IbKeyPinError.SUCCEED);
                }
            });
        }
    }

    protected void submitPin() {
        // Input arriving while the fragment is not resumed is dropped, so the callback never runs
        // during a pause or a transition.
        if (callback != null && isResumed()) {
            callback.onPinEntered(getPin());
        }
    }

    public void setState(IbKeyPinError state) {
        applyError(pinLayout, state);
    }
}
