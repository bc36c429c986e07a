package atws.ibkey.model.debitcard;

/**
 * Debit card features that can be switched on or off: "how much can I spend" follows
 * {@link HowMuchCanISpendAction#ALLOW_SPEND_SETTING}.
 */
public enum CardFeatureFlags {
    INSTANCE;

    /**
     * Whether "how much can I spend" is offered; defaultValue answers while the flag is unset.
     */
    public boolean isEnabled(boolean defaultValue) {
        return HowMuchCanISpendAction.ALLOW_SPEND_SETTING.isEnabled(defaultValue);
    }
}
