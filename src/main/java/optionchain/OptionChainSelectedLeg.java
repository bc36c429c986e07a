/*
 * Wraps one selected OptionChainLegData with its right, expiry and quantity, and turns the row's
 * quote strings into numbers for the premium. The buy or sell direction is read live from the leg
 * data's selected side and falls back to OrderSide.DEFAULT. So isBuy, the quote used and the sign
 * of the value all follow later side changes. getValue multiplies the signed price by the quantity
 * and the multiplier, and throws when either cannot be parsed.
 */
package optionchain;

import app.LogUtils;
import app.NumberUtils;

import app.i18n.AppStrings;

import contract.Right;

import messages.InvalidDataException;

import pricing.OrderSide;

public final class OptionChainSelectedLeg {
    public OptionChainLegData getLegData() {
        return legData;
    }

    private final OptionChainLegData legData;

    public Right getRight() {
        return right;
    }

    private final Right right;
    private final String expiry;

    /**
     * A stock row shows the translated no-strike text; any other row shows the right's display
     * name.
     */
    public String getStrikeLabel() {
        // Depends on strike
        return (legData.hasNoStrike() ? AppStrings.translate(AppStrings.NO_STRIKE) : getRight().getDisplayName());
    }

    public String getExpiry() {
        return expiry;
    }

    public String getExpiryValue() {
        return legData.hasNoStrike() ? "" : getExpiry();
    }

    /** Expiry shown for the leg; a stock leg has none. */
    public String getExpiryText() {
        return getExpiryValue();
    }

    public int getQuantity() {
        return quantity;
    }

    public char getRightCode() {
        return resolveRight().getCode();
    }

    public boolean isBuy() {
        return resolveRight().isBuy();
    }

    /**
     * A stock row starts at 100 and an option row at 1; the constructor uses this as the initial
     * quantity.
     */
    public int getContractSize() {
        // Depends on strike selection
        return legData.hasNoStrike() ? 100 : 1;
    }

    private int quantity;

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Stores the side on the shared leg data, so the chain, isBuy and the price side all see the
     * change; the right field is left as it was.
     */
    public void setRight(char value) {
        legData.setSelectedSide(OrderSide.fromCode(value));
    }

    /**
     * Only the text after the first C in a price string is parsed; a string without C is parsed
     * whole.
     */
    private static char rightSeparator = 'C';

    public OptionChainSelectedLeg(OptionChainLegData legData, Right right, String expiry) {
        this.legData = legData;
        this.right = right;
        this.expiry = expiry;
        quantity = getContractSize();
        // Marks the row selected; OptionChain.toggleLeg may overwrite this with TIMING_SELECTED
        // afterwards.
        this.legData.setSelectedSide(OrderSide.SELECTED);
    }

    @Override
    public String toString() {
        return "OptionChainSelectedLeg[" +
                "expiry=" + expiry +
                ", quantity=" + quantity +
                ", right=" + right +
                ", legData=" + legData +
                ']';
    }

    public double getValue() throws InvalidDataException {
        // Buying at an ask of 2.5 with quantity 2 and multiplier 100 gives 500; selling at a bid
        // of 2.4 gives -480.
        return (parsePrice() * quantity) * parseMultiplier();
    }

    /* Selected side of the leg, or the default one when none is selected. */
    private OrderSide resolveRight() {
        OrderSide selectedSide = (legData != null) ? legData.getSelectedSide() : null;
        return selectedSide == null ? OrderSide.DEFAULT : selectedSide;
    }

    /**
     * Extract price from row data.
     * Throws NumberFormatException or InvalidDataException when no valid format has been detected.
     */
    public double parsePrice() throws InvalidDataException {
        // A buy reads the ask and returns a positive price; a sell reads the bid and returns the
        // price negated.
        boolean isAsk = isBuy(); // Display Ask
        String data = isAsk ? legData.getAsk() : legData.getBid();
        if (LogUtils.isEmpty(data)) {
            // If no data available for Ask or Bid - show last
            data = legData.getLast();
        }
        if (LogUtils.isEmpty(data)) {
            throw new InvalidDataException("No price information");
        }

        // Check specified character
        int pos = data.indexOf(rightSeparator);
        // When C sits at the end, the remaining text is empty and goes to the parser as is.
        String priceValue = ((pos >= 0) ? data.substring(pos + 1) : data);
        try {
            double value = NumberUtils.parseDouble(priceValue);
            return isAsk ? value : -value;
        } catch (NumberFormatException e) {
            // Rethrown with the whole raw string in the message, for logging.
            throw new NumberFormatException("Unknown price format:" + data);
        }
    }

    public double parseMultiplier() throws InvalidDataException {
        String multiplier = legData.getMultiplier();
        // OptionChain only logs this failure when picking a multiplier, but through getValue it
        // aborts the premium estimate.
        if (LogUtils.isEmpty(multiplier)) {
            throw new InvalidDataException("No multiplier information");
        }
        try {
            return NumberUtils.parseDouble(multiplier);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unknown multiplier format:" + multiplier);
        }
    }
}
