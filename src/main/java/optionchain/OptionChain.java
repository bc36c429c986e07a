/*
 * Holds the legs picked from an option chain and the estimated premium derived from them.
 * toggleLeg adds or removes a leg by its leg conidex and marks the side on the leg data; each
 * change recomputes the premium and tells the change listener. resetLegs trims the list to six
 * legs in strategy timing mode, or clears it otherwise. buildComboSpec appends the selected legs,
 * signed by side, to the stored combo spec. Double.MAX_VALUE marks a premium that cannot be
 * computed.
 */
package optionchain;

import app.LogUtils;

import java.util.ArrayList;
import java.util.List;

import messages.InvalidDataException;

import contract.ComboContract;
import contract.Right;

import pricing.OrderSide;

/**
 * Manages set of options
 */
public final class OptionChain {
    /**
     * Told after toggleLeg and resetLegs change the legs; it can be null.
     */
    private OptionChangeListener changeListener;
    /**
     * Only one leg listener is held; it can be null.
     */
    private OptionChainListener legListener;
    /**
     * Kept in selection order; indexOfLeg and the leg listener indices refer to positions in this
     * list.
     */
    private final List<OptionChainSelectedLeg> legs = new ArrayList<OptionChainSelectedLeg>();
    /**
     * Stays 0.0 until the first recalculation. After that it is Double.MAX_VALUE when there are no
     * legs, when any price fails to parse, or when no leg with a strike gives a multiplier.
     */
    private double estimatedPremium;
    private String comboSpec; // Full combo spec

    public OptionChain() {
    }

    public OptionChainListener getLegListener() {
        return legListener;
    }

    /**
     * Returns the live list, so a caller that edits it skips the premium recalculation and the
     * notifications.
     */
    public List<OptionChainSelectedLeg> getLegs() {
        return legs;
    }

    public double getEstimatedPremium() {
        return estimatedPremium;
    }

    public String getComboSpec() {
        return comboSpec;
    }

    public boolean isEmpty() {
        return legs.isEmpty();
    }

    public void setChangeListener(OptionChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * The chain has one leg listener: adding one replaces the earlier.
     */
    public void addListener(OptionChainListener legListener) {
        this.legListener = legListener;
    }

    public void setComboSpec(String comboSpec) {
        this.comboSpec = comboSpec;
    }

    public boolean toggleLeg(OptionChainLegData legData, Right forRight, String forExpiry, boolean inStrategyMode, boolean timingStrategy) {
        boolean addClicked = false;
        int index = indexOfLeg(legData.getLegConid());
        // A leg not yet chosen is added, up to six in strategy mode or ten otherwise. At the cap
        // the method returns false without recalculating or notifying.
        if (index == -1) {
            // Check if leg number is allowed
            if ((inStrategyMode && legs.size() >= 6)
                    || (!inStrategyMode && legs.size() >= 10)) {
                return addClicked;
            }

            OptionChainSelectedLeg op = new OptionChainSelectedLeg(legData, forRight, forExpiry);
            // Runs after the constructor has set SELECTED, so in timing mode the final side is
            // TIMING_SELECTED.
            legData.setSelectedSide(timingStrategy ? OrderSide.TIMING_SELECTED : OrderSide.SELECTED);
            legs.add(op);
            LogUtils.logValue("Option chain. Add option: " + legData.toString(), true);
        } else {
            // Already selected: unselect and remove
            legData.setSelectedSide(null);
            legs.remove(index);
            LogUtils.logValue("Option chain. Remove option: " + legData.toString(), true);
        }

        recalcEstimatedPremium();
        notifyChanged();
        // True for both an add and a remove; false only when the cap was hit.
        return true;
    }

    private int indexOfLeg(String legConid) {
        // Linear search that compares leg conidex values by equals and returns -1 when the leg is
        // absent.
        for (int i = 0, size = legs.size(); i < size; i++) {
            if (legs.get(i).getLegData().getLegConid().equals(legConid)) {
                return i;
            }
        }
        return -1;
    }

    /* Services */
    public void resetLegs(boolean strategyTimingSelected) {
        // Outside timing mode, every leg's side is cleared before the list itself is cleared
        // below.
        if (!strategyTimingSelected) {
            for (int i = 0; i < legs.size(); i++) {
                legs.get(i).getLegData().setSelectedSide(null);
            }
        }
        // Shrink based on strategy size
        if (strategyTimingSelected) {
            // Reduce max legs count in strategy mode
            for (int i = legs.size() - 1; i >= 6; i--) {
                OptionChainSelectedLeg op = legs.get(i);
                LogUtils.logValue("Option chain. Remove option " + op.getLegData().toString() + " on strategy builder open", true);
                op.getLegData().setSelectedSide(null);
                legs.remove(i);
            }
            recalcEstimatedPremium();
        } else {
            legs.clear();
            // Nothing is left to price, so the no-premium marker is set directly.
            estimatedPremium = Double.MAX_VALUE;
            LogUtils.logValue("Option chain. Remove all options on strategy builder close", true);
        }
        notifyChanged();
    }

    /**
     * Create full combo spec from options selected in option chain.
     */
    public String buildComboSpec() {
        // The selected legs are added to the leg list taken from the parsed stored spec.
        ComboContract comboContract = new ComboContract(comboSpec);
        List<ComboContract.ComboLeg> fullLegs = comboContract.getLegs();
        for (int i = 0; i < legs.size(); i++) {
            OptionChainSelectedLeg opLeg = legs.get(i);
            OptionChainLegData optionLegData = opLeg.getLegData();
            // A buy leg keeps its quantity and a sell leg is negated, so a sold quantity of 2
            // becomes -2.
            fullLegs.add(new ComboContract.ComboLeg(new ComboContract(optionLegData.getLegConid(), false),
                    (opLeg.isBuy() ? opLeg.getQuantity() : -opLeg.getQuantity())));
        }
        return ComboContract.serialize(comboContract);
    }

    /**
     * The complete combo: the stored spec with every selected leg, as sent for the combo contract.
     */
    public String buildCompleteComboSpec() {
        return buildComboSpec();
    }

    public void notifyLegAdded(OptionChainSelectedLeg leg) {
        if (legListener != null) {
            legListener.onLegAdded(leg);
        }
        // Recalculates the premium but does not fire the change listener.
        recalcEstimatedPremium();
    }

    public void notifyLegChanged(int i) {
        if (legListener != null) {
            legListener.onLegRemoved(i);
        }
    }

    /**
     * Recalculate estimated combo premium: sum of leg values divided by
     * the first valid multiplier of a non-stock leg.
     */
    private void recalcEstimatedPremium() {
        if (legs.size() == 0) {
            // No legs. Clear estimated premium
            this.estimatedPremium = Double.MAX_VALUE;
        } else {
            double value = 0.;
            // Double.MIN_VALUE is the smallest positive double and serves as the not-found marker;
            // a parsed multiplier such as 100 is above it.
            double multiplier = Double.MIN_VALUE;
            for (OptionChainSelectedLeg leg : legs) {
                try {
                    // One leg with a missing or bad price aborts the whole estimate.
                    double legValue = leg.getValue();
                    value += legValue;
                } catch (NumberFormatException | InvalidDataException e) {
                    // Fail if any option doesn't have price or can't parse one
                    LogUtils.logFailure(e.getMessage());
                    this.estimatedPremium = Double.MAX_VALUE;
                    return;
                }
                // Only the first leg that has a strike and a parsable multiplier supplies it;
                // stock legs are skipped here.
                if (!(multiplier > Double.MIN_VALUE) && !leg.getLegData().hasNoStrike()) {
                    // Set non-stock contract multiplier. To calculate premium
                    try {
                        multiplier = leg.parseMultiplier();
                    } catch (NumberFormatException | InvalidDataException e) {
                        // Missing multiplier is only logged
                        LogUtils.logRecord(e.getMessage());
                    }
                }
            }
            if (multiplier > Double.MIN_VALUE) {
                // Buying at 1.50 and selling at 0.50, each with quantity 1 and multiplier 100,
                // gives 150 - 50 = 100, and 100 / 100 = 1.0.
                this.estimatedPremium = value / multiplier;
            } else {
                LogUtils.logRecord("Can't calculate Estimated combo premium. No valid multipliers");
                this.estimatedPremium = Double.MAX_VALUE;
            }
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * Single callback for any change to the selected legs.
     */
    public interface OptionChangeListener {
        void onChanged();
    }

    /**
     * Per-leg callbacks, addressed by a position in the leg list.
     */
    public interface OptionChainListener {
        void onLegAdded(OptionChainSelectedLeg leg);

        void onLegChanged(int legIndex);

        void onLegRemoved(int legIndex);
    }
}
