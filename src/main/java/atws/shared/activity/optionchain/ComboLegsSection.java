/*
 * Keeps the strategy-builder legs panel in step with the option chain's selected legs, with one
 * ComboLegRowView per leg kept in rowsByLeg so rows are reused across refreshes. The chain change
 * listener set in the constructor calls refresh, which rebuilds rows, shows or hides the add-leg
 * button, enables the two action buttons only with two or more legs and recomputes the estimated
 * premium. Each row reports edits back through onChanged, which updates only the premium text and
 * the credit or debit label. clear unregisters the listener and drops every row; hide does the
 * same after hiding the panel.
 */
package atws.shared.activity.optionchain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.NumberUtils;
import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

import optionchain.OptionChain;
import optionchain.OptionChainSelectedLeg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComboLegsSection implements LegChangeListener {
    private final View rootView;
    private final Map<OptionChainSelectedLeg, ComboLegRowView> rowsByLeg = new HashMap<OptionChainSelectedLeg, ComboLegRowView>();
    private ComboPresenter presenter;
    private final ViewGroup legsContainer;
    private final TextView estPremiumText;
    private final View creditLabel;
    private final View debitLabel;
    private final Button addStockLegButton;
    private final Context context;
    private final View premiumHolder;
    private boolean editMode = false;
    private final View primaryButton;
    private final View secondaryButton;

    private final OptionChain.OptionChangeListener changeListener = new OptionChain.OptionChangeListener() {
        // Leg count at the previous change, starting at 0, so the first change with any legs
        // counts as growth.
        private int lastCount;

        @Override
        public void onChanged() {
            OptionChain optionChain = getOptionChain();
            int count = 0;
            if (optionChain != null) {
                count = optionChain.getLegs().size();
            }

            // Tells refresh whether the leg count grew since the previous change.
            refresh(count > lastCount);
            lastCount = count;
            primaryButton.setEnabled(count > 1);
            secondaryButton.setEnabled(count > 1);
        }
    };

    public ComboLegsSection(final View root, View primaryButton, View secondaryButton, ComboPresenter presenter) {
        context = root.getContext();
        this.presenter = presenter;
        rootView = root;
        legsContainer = (ViewGroup) root.findViewById(AppResources.ViewIds.combo_legs_list);
        estPremiumText = (TextView) root.findViewById(AppResources.ViewIds.combo_est_premium_value);
        creditLabel = root.findViewById(AppResources.ViewIds.strategy_builder_credit_label);
        debitLabel = root.findViewById(AppResources.ViewIds.strategy_builder_debit_label);
        addStockLegButton = (Button) root.findViewById(AppResources.ViewIds.add_stock_leg_button);
        premiumHolder = root.findViewById(AppResources.ViewIds.combo_premium_holder);
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;

        // The presenter passed in must be non-null here, though getOptionChain tolerates null;
        // futures combos get the front-leg label.
        addStockLegButton.setText(this.presenter.isFutureCombo() ?
                AppResources.StringRes.ADD_FRONT_LEG_FUT : AppResources.StringRes.ADD_STOCK_LEG
        );
        addStockLegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Adds a leg built from the clicked option-chain row.
                OptionChainRow clickedRow = ComboLegsSection.this.presenter.getClickedRow();
                ComboLegsSection.this.presenter.addLeg(clickedRow.getData(false), null, null, false);
            }
        });

        OptionChain optionChain = getOptionChain();
        if (optionChain != null) {
            optionChain.setChangeListener(changeListener);
        }
        // The first refresh passes false, so legs already present set no pending stock legs.
        refresh(false);
    }

    private OptionChain getOptionChain() {
        return presenter != null ? presenter.getOptionChain() : null;
    }

    public void refresh(boolean isAdded) {
        OptionChain optionChain = getOptionChain();
        // With no chain only the add button is updated and no rows change.
        final List<OptionChainSelectedLeg> legs = optionChain != null ? optionChain.getLegs() : null;
        updateAddButton(legs);
        if (legs != null) {
            rebuildRows(legs);
            presenter.getOptionChain().notifyLegChanged(legs.size());
            if (isAdded && presenter != null && !presenter.isBusy()) {
                presenter.setPendingStockLegs(isAdded);
            }
            primaryButton.setEnabled(legs.size() > 1);
            secondaryButton.setEnabled(legs.size() > 1);
            // Ends by recomputing the premium through onChanged.
            onChanged();
        }
    }

    private void updateAddButton(List<OptionChainSelectedLeg> legs) {
        if (legs != null) {
            // Visible only if stock and front legs are both allowed, fewer than 6 legs exist and
            // every leg has a strike; e.g. 5 option legs show it, a 6th leg or a strikeless leg
            // hides it.
            boolean enabled = presenter.isStockLegEnabled() && presenter.isFrontLegEnabled() && (legs.size() < 6);
            if (enabled) {
                for (OptionChainSelectedLeg leg : legs) {
                    if (leg.getLegData().hasNoStrike()) {
                        enabled = false;
                        break;
                    }
                }
            }
            ViewUtils.setVisible(addStockLegButton, enabled);
        } else {
            // Without a leg list the count and strike checks are skipped.
            ViewUtils.setVisible(addStockLegButton, presenter.isStockLegEnabled() && presenter.isFrontLegEnabled());
        }
        addStockLegButton.requestLayout();
    }

    private void rebuildRows(List<OptionChainSelectedLeg> legs) {
        updateAddButton(legs);
        List<OptionChainSelectedLeg> toRemove = new ArrayList<OptionChainSelectedLeg>();

        // Keys are gathered first because removing during the keySet iteration would throw
        // ConcurrentModificationException.
        for (OptionChainSelectedLeg leg : rowsByLeg.keySet()) {
            if (!legs.contains(leg)) {
                toRemove.add(leg);
            }
        }

        for (OptionChainSelectedLeg leg : toRemove) {
            ComboLegRowView row = rowsByLeg.remove(leg);
            row.detach();
            legsContainer.removeView(row.getView());
        }

        // New rows are appended at the end of the container; existing rows keep their place.
        for (OptionChainSelectedLeg leg : legs) {
            ComboLegRowView row = rowsByLeg.get(leg);
            if (row == null) {
                View view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.combo_legs_row_new, legsContainer, false);
                row = new ComboLegRowView(view, this, leg);
                rowsByLeg.put(leg, row);
                legsContainer.addView(view);
            }
            // Every row, old or new, is rebound and given the current edit mode.
            row.bind();
            row.setEditMode(editMode);
        }

        // The premium area shows only while at least one leg exists.
        ViewUtils.setVisible(premiumHolder, !legs.isEmpty());

        // rootView must be attached, since its parent is asked for a layout pass.
        rootView.getParent().requestLayout();
    }

    @Override
    public void onChanged() {
        OptionChain optionChain = getOptionChain();
        if (optionChain != null) {
            double premium = optionChain.getEstimatedPremium();
            // A premium of zero or the max value shows as '-'; any other is formatted with two
            // fixed decimals.
            estPremiumText.setText(!LogUtils.isZeroOrMaxValue(premium) ? NumberUtils.formatFixed(premium, 2) : "-");
            updatePremiumStyle(premium);
        }
    }

    private void updatePremiumStyle(Double premium) {
        // Classified as for a buy; only the label matching the kind is shown, and both are hidden
        // for any other kind.
        final ViewUtils.PremiumKind kind = ViewUtils.classifyPremium('B', premium);
        ViewUtils.setVisible(creditLabel, kind == ViewUtils.PremiumKind.CREDIT);
        ViewUtils.setVisible(debitLabel, kind == ViewUtils.PremiumKind.DEBIT);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        for (OptionChainSelectedLeg leg : rowsByLeg.keySet()) {
            // Updates edit mode state on each combo leg row view.
            rowsByLeg.get(leg).setEditMode(editMode);
        }
    }

    /**
     * Shows or hides the whole legs panel; the legs stay bound.
     */
    public void setPanelVisible(boolean visible) {
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves the builder: the panel is hidden and the legs are unbound.
     */
    public void hide() {
        setPanelVisible(false);
        clear();
    }

    /**
     * Removes views without a layout pass, detaches every row and the change listener, and empties
     * rowsByLeg.
     */
    public void clear() {
        // Unlike removeAllViews, removeAllViewsInLayout does not request a layout.
        legsContainer.removeAllViewsInLayout();
        for (ComboLegRowView row : rowsByLeg.values()) {
            row.detach();
        }
        rowsByLeg.clear();

        OptionChain optionChain = getOptionChain();
        if (optionChain != null) {
            OptionChain.OptionChainListener listener = optionChain.getLegListener();
            if (listener != null) {
                // The leg listener is told with index 0 before the change listener is dropped, so
                // no later chain change reaches this panel.
                listener.onLegRemoved(0);
            }
            optionChain.setChangeListener(null);
        }

    }
}
