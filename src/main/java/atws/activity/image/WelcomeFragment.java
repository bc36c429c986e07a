/*
 * Shows the welcome screen. A bit mask set by the caller decides which buttons are visible, and an
 * optional text id replaces the debit-card label. Every button click goes to the WelcomeListener.
 * State set before the view exists is stored in fields and applied when createView builds the
 * view.
 */
package atws.activity.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

/**
 * Welcome screen: the buttons shown are chosen by a visibility bit mask and every click goes to the
 * listener.
 */
public class WelcomeFragment extends IbKeyBaseFragment {

    /**
     * One callback per button. onNavigationClick is for the welcome_back button.
     */
    public interface WelcomeListener {
        void onNavigationClick();

        void onRegisterClick();

        void onRegisterBadgeClick();

        void onAuthenticateClick();

        void onDebitCardClick();

        void onTradeClick();

        void onSignUpClick();

        void onWhyIbClick();
    }

    // bits of the visibility mask, in the order the controller sets them
    private static final int[] MASK_VIEW_IDS = {
            R.id.welcome_register,      // 1: not activated
            R.id.welcome_authenticate,  // 2: activated
            R.id.welcome_debit_card,    // 4: debit card or direct debit
            R.id.welcome_register_badge,// 8: recovery or migration
            R.id.welcome_sign_up,       // 0x10
            R.id.welcome_why_ib,        // 0x20
            R.id.welcome_back};         // 0x40: opened from a trading session

    /**
     * Stored so that setVisibilityMask and setDebitCardText can be called before or after the view
     * is built.
     */
    private WelcomeListener listener;
    private View root;
    private int visibilityMask;
    /**
     * 0 keeps the label from the layout.
     */
    private int debitCardText;

    /**
     * Only stores the click listener; nothing is looked up here.
     */
    public void lookupModel(WelcomeListener listener) {
        this.listener = listener;
    }

    public void setVisibilityMask(int mask) {
        visibilityMask = mask;
        applyState();
    }

    public void setDebitCardText(int textId) {
        debitCardText = textId;
        applyState();
    }

    /**
     * Bit i of the mask controls MASK_VIEW_IDS[i]. For example, 0x41 shows welcome_register and
     * welcome_back and hides the other five. welcome_trade is not in the mask and is never hidden
     * here.
     */
    private void applyState() {
        // Before createView there is no root, so only the fields change. createView applies them
        // later.
        if (root != null) {
            for (int i = 0; i < MASK_VIEW_IDS.length; i++) {
                root.findViewById(MASK_VIEW_IDS[i]).setVisibility((visibilityMask & (1 << i)) != 0 ? View.VISIBLE : View.GONE);
            }
            if (debitCardText != 0) {
                ((TextView) root.findViewById(R.id.welcome_debit_card)).setText(debitCardText);
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.welcome_fragment, container, false);
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before lookupModel has set a listener are dropped.
                if (listener == null) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.welcome_register) {
                    listener.onRegisterClick();
                } else if (id == R.id.welcome_register_badge) {
                    listener.onRegisterBadgeClick();
                } else if (id == R.id.welcome_authenticate) {
                    listener.onAuthenticateClick();
                } else if (id == R.id.welcome_debit_card) {
                    listener.onDebitCardClick();
                } else if (id == R.id.welcome_trade) {
                    listener.onTradeClick();
                } else if (id == R.id.welcome_sign_up) {
                    listener.onSignUpClick();
                } else if (id == R.id.welcome_why_ib) {
                    listener.onWhyIbClick();
                } else if (id == R.id.welcome_back) {
                    listener.onNavigationClick();
                }
            }
        };
        // Every masked button and the trade button share one click handler, which tells them apart
        // by view id.
        for (int id : MASK_VIEW_IDS) {
            root.findViewById(id).setOnClickListener(clicks);
        }
        root.findViewById(R.id.welcome_trade).setOnClickListener(clicks);
        // Applies any mask or text set before the view was inflated.
        applyState();
        return root;
    }
}
