/*
 * Shows one debit card: its image, masked number, disabled state, a pre-auth button and a switch
 * to disable it. Clicks reach the host through CardListener. The model comes in through
 * lookupModel and the images through setBitmapFragment, in either order, and each of them redraws
 * once the view and the model both exist. When CardFeatureFlags is enabled, a
 * HowMuchCanISpendController drives a spend-amount section, and its last amount and update time
 * are kept across state saves.
 */
package atws.activity.ibkey.debitcard;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.debitcard.DebitCard;
import atws.ibkey.model.debitcard.CardFeatureFlags;
import atws.ibkey.model.debitcard.HowMuchCanISpendAction;
import atws.shared.util.ViewUtils;

public class IbKeyCardPreAuthCardFragment extends IbKeyBaseFragment implements HowMuchCanISpendController.CheckListener {
    private static final String ARG_TRANSITION_NAME = "IbKeyCardPreAuthCardFragment.cardTransitionName";

    interface CardListener {
        void onPreAuthClicked();
        void onPinRequested();
        void onDisableChanged(boolean isChecked);
    }

    private BitmapFragment bitmapFragment;
    private ImageView cardImageView;
    private DebitCard cardModel;
    private TextView prnTextView;
    private TextView cardDisabledTextView;
    private Button preAuthButton;
    private SwitchCompat disableSwitch;

    /**
     * Only the switch handler calls this without checking for null, so a listener should be set
     * before the user can toggle the card.
     */
    private CardListener listener;
    /**
     * Stays null when the feature flag is off, which is why each use of it is guarded.
     */
    private HowMuchCanISpendController preAuthPresenter;

    @Override
    protected int getTitleRes() {
        return R.string.DEBIT_CARD;
    }

    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    public static IbKeyCardPreAuthCardFragment newInstance() {
        return IbKeyCardPreAuthCardFragment.newInstance(null);
    }

    public static IbKeyCardPreAuthCardFragment newInstance(String cardTransitionName) {
        IbKeyCardPreAuthCardFragment f = new IbKeyCardPreAuthCardFragment();
        Bundle args = new Bundle();
        // Without a name the key stays absent, so createView passes null to setTransitionName.
        if (cardTransitionName != null) {
            args.putString(ARG_TRANSITION_NAME, cardTransitionName);
        }
        f.setArguments(args);

        return f;
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The same flag check is made in setupPreAuth, so only the newer layout is expected to
        // hold the spend-check views.
        int layout = CardFeatureFlags.INSTANCE.isEnabled(true) ? R.layout.ibkey_card_preauth_card_fragment : R.layout.ibkey_card_preauth_card_fragment_original;
        View root = inflater.inflate(layout, container, false);

        cardImageView = (ImageView) root.findViewById(R.id.cardImageView);
        ViewCompat.setTransitionName(cardImageView, getArguments().getString(ARG_TRANSITION_NAME));

        setupPreAuth(root, savedInstanceState);

        prnTextView = (TextView) root.findViewById(R.id.prnTextView);
        cardDisabledTextView = (TextView) root.findViewById(R.id.cardDisabledTextView);
        preAuthButton = (Button) root.findViewById(R.id.preAuthButton);
        preAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreAuthClicked();
                }
            }
        });

        View disableRow = root.findViewById(R.id.disableRow);
        final View.OnClickListener disableWarning = new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                // Builds a new popup each time the help icon is tapped; setFocusable lets a touch
                // outside it dismiss it.
                PopupWindow popupWindow = new PopupWindow(anchor.getContext(), null, R.attr.popupMenuStyle);
                popupWindow.setFocusable(true);

                TextView hintView = (TextView)LayoutInflater.from(container.getContext()).inflate(R.layout.hint_popup, null);
                hintView.setText(R.string.IBKEY_DEBITCARD_DISBALE_CARD_HINT);

                // Before Lollipop the hint gets the theme's window background so its text does not
                // sit on a transparent popup.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    hintView.setBackgroundColor(ViewUtils.getThemeColor(anchor, android.R.attr.windowBackground));
                }

                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setContentView(hintView);
                popupWindow.showAsDropDown(anchor);
            }
        };

        disableSwitch = (SwitchCompat) disableRow.findViewById(R.id.disableSwitch);
        disableRow.findViewById(R.id.disableRowHelp).setOnClickListener(disableWarning);
        // Tapping anywhere on the row toggles the switch, which then runs the same change handler
        // as a direct tap.
        disableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableSwitch.toggle();
            }
        });
        disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The comparison with isLocked ignores changes that already match the model, such
                // as the one updateCardState makes, so the host is told only about a change the
                // user asked for.
                if (cardModel != null && isChecked != cardModel.isLocked()) {
                    listener.onDisableChanged(isChecked);
                }
            }
        });

        return root;
    }

    @Override
    protected void onViewReady(View root, Bundle savedInstanceState) {
        super.onViewReady(root, savedInstanceState);

       refreshCard();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);

        if (preAuthPresenter != null) {
            outState.putString("hmcis.last.amount", preAuthPresenter.getAmountText());
            outState.putLong("hmcis.last.timestamp", preAuthPresenter.getUpdateTime());
        }
    }

    /**
     * Saved state wins over an existing presenter's values; a presenter kept from an earlier view
     * is used only when there is no bundle. Zero stands for no previous update.
     */
    private void setupPreAuth(View root, Bundle savedInstanceState) {
        if (CardFeatureFlags.INSTANCE.isEnabled(true)) {
            String cachedAmount = null;
            long cachedUpdate = 0;
            if (savedInstanceState != null) {
                cachedAmount = savedInstanceState.getString("hmcis.last.amount");
                cachedUpdate = savedInstanceState.getLong("hmcis.last.timestamp", 0L);
            } else if (preAuthPresenter != null) {
                cachedAmount = preAuthPresenter.getAmountText();
                cachedUpdate = preAuthPresenter.getUpdateTime();
            }
            preAuthPresenter = new HowMuchCanISpendController(root, cachedAmount, cachedUpdate, this);
        }
    }

    private void refreshCard() {
        // Does nothing until both the view and the model exist; lookupModel and onViewReady both
        // call this, so whichever happens last fills the view.
        if (getView() != null && cardModel != null) {
            prnTextView.setText(cardModel.getMaskedNumber());
            updateCardState();
        }
    }

    private void updateCardState() {
        if (bitmapFragment != null) {
            // isLocked() true selects the locked image, hides nothing in the disabled text and
            // disables pre-auth.
            cardImageView.setImageBitmap(cardModel.isLocked() ? bitmapFragment.getLockedBitmap()
                    : bitmapFragment.getRoundedBitmap());
        }

        // The disabled label and the pre-auth button follow isLocked whether or not a
        // BitmapFragment has been set.
        ViewUtils.setVisibleOrGone((View) cardDisabledTextView, cardModel.isLocked());
        preAuthButton.setEnabled(!cardModel.isLocked());

        // Changing the checked state fires the change listener; its guard then finds the switch
        // already equal to the model.
        if (disableSwitch.isChecked() != cardModel.isLocked()) {
            disableSwitch.setChecked(cardModel.isLocked());
        }
    }

    public void lookupModel(DebitCard model) {
        cardModel = model;
        refreshCard();
    }

    /**
     * The image changes at once only if the view and the model already exist; otherwise
     * updateCardState picks up the bitmap later.
     */
    public void setBitmapFragment(BitmapFragment fragment) {
        bitmapFragment = fragment;
        if (cardImageView != null && cardModel != null) {
            cardImageView.setImageBitmap(cardModel.isLocked() ? bitmapFragment.getLockedBitmap()
                    : bitmapFragment.getRoundedBitmap());
        }
    }

    @Override
    protected void onFinalDestroy() {
        // Stops the presenter's periodic updates when the fragment is destroyed for good.
        if (preAuthPresenter != null) {
            preAuthPresenter.stopTicker();
        }
    }

    /**
     * Results arriving while the feature is off are ignored.
     */
    public void updateFrom(HowMuchCanISpendAction.SpendResult result) {
        if (preAuthPresenter != null) {
            preAuthPresenter.updateFrom(result);
        }
    }

    @Override
    public void onCheckClicked() {
        if (listener != null) {
            listener.onPinRequested();
        }
    }
}
