/*
 * PIN screen for approving a card pre-authorisation that shows a message, the amount and, when
 * given, the merchant; IbKeyBasePinFragment handles PIN entry and submission through the authorise
 * button.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

public class IbKeyCardPreAuthPinFragment extends IbKeyBasePinFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.ibkey_card_preauth_pin_fragment;
    }

    @Override
    protected int getButtonId() {
        return R.id.authorizeButton;
    }

    /**
     * Arguments must come from here, because initViews reads the message, amount and merchant keys
     * set below; a null merchant leaves its key out.
     */
    public static IbKeyCardPreAuthPinFragment newInstance(int titleRes, int messageRes, String amount, String merchant) {
        IbKeyCardPreAuthPinFragment f = new IbKeyCardPreAuthPinFragment();

        Bundle args = IbKeyBaseFragment.createTitleArguments(titleRes);
        args.putInt("message", messageRes);
        args.putString("amount", amount);
        if (merchant != null) args.putString("merchant", merchant);

        f.setArguments(args);

        return f;
    }

    @Override
    protected void initViews(View root) {
        TextView m = (TextView) root.findViewById(R.id.messageTextView);
        TextView merch = (TextView) root.findViewById(R.id.merchantTextView);
        TextView amountView = (TextView) root.findViewById(R.id.amountTextView);

        Bundle args = getArguments();
        // The message is a string resource id, so it is set by id rather than as text.
        m.setText(getArguments().getInt("message"));
        String merchant = args.getString("merchant");
        if (merchant != null) {
            merch.setText(merchant);
        } else {
            merch.setVisibility(View.GONE);
        }
        // An absent amount shows as empty text.
        amountView.setText(args.getString("amount", ""));
    }
}
