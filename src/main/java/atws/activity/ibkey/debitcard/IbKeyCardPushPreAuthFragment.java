/*
 * Shows an attempted debit card charge, with the amount, merchant and PRN read from the fragment
 * arguments, and offers deny, authorize and "don't recognize" actions. newInstance stores the PRN
 * and the PreauthParams in the arguments, and createView reads them back. Each user action is
 * forwarded to the PreAuthActions supplied through lookupModel.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.debitcard.PreauthParams;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.ViewUtils;

/**
 * Debit card push pre-authorization screen at IB Key.
 */
public class IbKeyCardPushPreAuthFragment extends IbKeyBaseFragment {

    /**
     * Set only by lookupModel. All three click handlers call it without a null check, so it must
     * be supplied before the user can tap.
     */
    private IbKeyCardPushPreAuthFragment.PreAuthActions actionListener;

    @Override
    protected int getTitleRes() {
        return R.string.CHARGE_ATTEMPTED;
    }

    public void lookupModel(IbKeyCardPushPreAuthFragment.PreAuthActions actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Both values travel in the arguments so they survive recreation; createView reads them under
     * the same keys.
     */
    public static IbKeyCardPushPreAuthFragment newInstance(String prn, PreauthParams payment) {
        IbKeyCardPushPreAuthFragment fragment = new IbKeyCardPushPreAuthFragment();
        Bundle args = new Bundle();
        args.putString("prn", prn);
        args.putParcelable("payment", payment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ibkey_card_push_preauth_fragment, parent, false);
        Bundle args = getArguments();
        String prn = args.getString("prn");
        // The amount view shows the payment's second part, a space and its first part; the
        // merchant view shows the third part, and the PRN is prefixed with its label.
        PreauthParams payment = args.getParcelable("payment");
        ((TextView) layout.findViewById(R.id.amountTextView)).setText(payment.getSecondPart() + " " + payment.getFirstPart());
        ((TextView) layout.findViewById(R.id.merchantTextView)).setText(payment.getThirdPart());
        ((TextView) layout.findViewById(R.id.prnTextView)).setText(ResourceLookup.getString(R.string.PRN) + ": " + prn);

        LinkTextView disableCardLink = layout.findViewById(R.id.disable_card);
        // Underlines the "don't recognize" text so it reads as a link.
        disableCardLink.setText(ViewUtils.underline(ResourceLookup.getString(R.string.DONT_RECOGNIZE_TRANSACTION)));
        // Tapping the link reports onDisableCard to the action listener.
        disableCardLink.setLinkAction(new Runnable() {
            @Override
            public void run() {
                actionListener.onDisableCard();
            }
        }, true);

        layout.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onDeny();
            }
        });

        layout.findViewById(R.id.authorizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAuthorize();
            }
        });

        return layout;
    }

    interface PreAuthActions {
        void onDeny();

        void onAuthorize();

        void onDisableCard();
    }
}
