/*
 * Shows a second-factor prompt whose layout depends on a KeyEdition type read from the arguments,
 * then passes the typed response to a SecondFactorListener. createArguments stores the type's
 * version string, a challenge text, an image and a change-device flag, and createView rebuilds the
 * type with KeyEdition.fromVersion. Validation errors come back through showValidationError and
 * are cleared by a text watcher once the user edits. The listener is set through lookupModel and
 * is not saved with the fragment, so every listener call is null-checked.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.KeyEdition;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.ibkey.CardValueFilter;
import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.ibkey.IbKeyPinError;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;

public class SecondFactorFragment extends IbKeyBaseFragment {
    /**
     * responseInput and responseHolder are set in createView; showValidationError and
     * onRestoreViewState rely on them being set.
     */
    private SecondFactorListener listener;
    private EditText responseInput;
    private TextInputLayout responseHolder;

    interface SecondFactorListener {
        void onSubmit(KeyEdition secondFactorType, String response);
        void onChangeDevice();
    }

    public void lookupModel(SecondFactorListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the error on the input's layout; only valid after createView has run.
     */
    public void showValidationError(IbKeyPinError result) {
        applyError(responseHolder, result);
    }

    /**
     * The type is stored as its version string only when it is non-null; the image is stored as a
     * Parcelable and read back only for BINGO.
     */
    public static Bundle createArguments(KeyEdition secondFactorType, String contentText, Bitmap contentImage, boolean allowChangeDevice) {
        Bundle args = new Bundle();
        if (secondFactorType != null) {
            args.putString("secondFactorType", secondFactorType.getVersion());
        }
        args.putString("contentText", contentText);
        args.putParcelable("contentImage", contentImage);
        args.putBoolean("atws.auth.second_factor.change_device", allowChangeDevice);
        return args;
    }

    @Override
    protected void initFragment(Bundle savedInst) {
    }

    @Override
    protected int getTitleRes() {
        // Streamline mode uses the VERIFICATION title; otherwise the title comes from
        // IbKeyEnableUserActivity.
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity()) ? R.string.VERIFICATION : IbKeyEnableUserActivity.getTitleResId();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        final View root = inflater.inflate(R.layout.second_factor_fragment, container, false);

        View changeDeviceButton = root.findViewById(R.id.changeAuthButton);
        // Without the change-device flag the button is hidden and gets no listener.
        if (getArguments().getBoolean("atws.auth.second_factor.change_device", false)) {
            changeDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChangeDevice();
                    }
                }
            });
        } else {
            changeDeviceButton.setVisibility(View.GONE);
        }

        final TextView contentTextView = (TextView) root.findViewById(R.id.contentTextView);
        final ImageView contentImageView = (ImageView) root.findViewById(R.id.contentImageView);
        TextView imageTitleTextView = (TextView) root.findViewById(R.id.imageTitleTextView);

        responseHolder = (TextInputLayout) root.findViewById(R.id.responseHolder);
        responseInput = responseHolder.getEditText();

        String type = getArguments().getString("secondFactorType");
        final KeyEdition secondFactorType = KeyEdition.fromVersion(type);
        LogUtils.log("SecondFactorFragment.onCreateViewGuarded() type=" + type + "; secondFactorType=" + secondFactorType, true);
        // Each listed type hides or fills the content views and sets the input filter or type;
        // SWCR and both IBKEY types show the "contentText" argument as the challenge.
        switch (secondFactorType) {
            case BINGO: {
                Bitmap contentImage = getArguments().getParcelable("contentImage");
                applyBingoLayout(contentTextView, imageTitleTextView, contentImageView, responseInput, contentImage);
                break;
            }
            case SWTK: {
                applySwtkLayout(contentTextView, imageTitleTextView, contentImageView, responseInput);
                break;
            }
            case SWCR: {
                String challenge = getArguments().getString("contentText");
                applySwcrLayout(contentTextView, imageTitleTextView, contentImageView, responseInput, challenge);
                break;
            }
            case IBKEYa:
            case IBKEYi: {
                String challenge = getArguments().getString("contentText");
                applyIbkeyLayout(contentTextView, imageTitleTextView, contentImageView, responseInput, challenge);
                break;
            }
            case IBTK: {
                applyIbtkLayout(contentTextView, imageTitleTextView, contentImageView, responseInput);
                break;
            }
            case SMS: {
                applySmsLayout(contentTextView, imageTitleTextView, contentImageView, responseInput);
                break;
            }
        }

        // Pressing Enter submits the same way as the button, but only the button also hides the
        // keyboard.
        ActivityUtils.runOnEnter(getContext(), responseInput, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSubmit(secondFactorType, responseInput.getText().toString());
                }
            }
        });

        final Button button = (Button) root.findViewById(R.id.submitButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSubmit(secondFactorType, responseInput.getText().toString());
                    ViewUtils.hideKeyboard(getActivity(), root.getWindowToken());
                }
            }
        });

        boolean streamlineMode = IbKeyEnableUserActivity.isStreamlineMode(getActivity());

        // SMS adds its own label, hint, full-width input and note on top of applySmsLayout;
        // streamline mode also renames the button and recolors the label.
        if (secondFactorType == KeyEdition.SMS) {
            TextView enterCode = (TextView) root.findViewById(R.id.enterCode);
            enterCode.setText(R.string.ENTER_SMS_CODE);

            responseHolder.setHint(ResourceLookup.getString(R.string.SMS_CODE));
            responseHolder.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            root.findViewById(R.id.earl_note).setVisibility(View.VISIBLE);
            if (streamlineMode) {
                button.setText(R.string.VERIFY);
                enterCode.setTextColor(ViewUtils.getThemeColor(root, R.attr.secondary_text));
            }
        }

        return root;
    }

    @Override
    public void onRestoreViewState(Bundle saved) {
        // clears the error shown for the response field once its text changes
        responseInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                responseHolder.setError(null);
                responseHolder.setErrorEnabled(false);
            }
        });
    }

    /**
     * Shows the image passed in the arguments; CardValueFilter limits what can be typed.
     */
    private void applyBingoLayout(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseInput, Bitmap contentImage) {
        contentTextView.setText(R.string.BINGO_LOGIN_INFO_MESSAGE);
        imageTitleTextView.setText(R.string.INDEX_NUMBERS);
        contentImageView.setImageBitmap(contentImage);
        responseInput.setFilters(new InputFilter[]{new CardValueFilter()});
    }

    /**
     * No content is shown; the response is numeric-only.
     */
    private void applySwtkLayout(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseInput) {
        contentTextView.setVisibility(View.GONE);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        responseInput.setHint(R.string.CARD_VALUES);
    }

    /**
     * The challenge appears as "Challenge: <text>" above a filtered input with a card-values hint.
     */
    private void applySwcrLayout(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseInput, String challenge) {
        contentTextView.setText(ResourceLookup.getString(R.string.CHALLENGE) + ": " + challenge);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseInput.setFilters(new InputFilter[]{new CardValueFilter()});
        responseInput.setHint(R.string.CARD_VALUES);
    }

    /**
     * Same as the SWCR layout except for the RESPONSE_STRING hint.
     */
    private void applyIbkeyLayout(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseInput, String challenge) {
        contentTextView.setText(ResourceLookup.getString(R.string.CHALLENGE) + ": " + challenge);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseInput.setFilters(new InputFilter[]{new CardValueFilter()});
        responseInput.setHint(R.string.RESPONSE_STRING);
    }

    /**
     * Shows only the temporary-code prompt above a filtered input.
     */
    private void applyIbtkLayout(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseInput) {
        contentTextView.setText(R.string.ENTER_TEMPORARY_CODE);
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseInput.setFilters(new InputFilter[]{new CardValueFilter()});
        responseInput.setHint(R.string.CARD_VALUES);
    }

    /**
     * Clears the content text; the SMS hint and label are set later in createView.
     */
    private void applySmsLayout(TextView contentTextView, TextView imageTitleTextView, ImageView contentImageView, EditText responseInput) {
        contentTextView.setText("");
        imageTitleTextView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
        responseInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
