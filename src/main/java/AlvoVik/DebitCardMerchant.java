package AlvoVik;

/**
 * A merchant that can ask for debit card pre-authorizations: its name, how long an authorization
 * stays valid, and whether the app shows its own (translated) label instead of the name.
 */
public final class DebitCardMerchant {
    public final String merchantName;
    public final int timeoutSeconds;
    public final boolean useStandardLabel;

    public DebitCardMerchant(String merchantName, int timeoutSeconds, boolean useStandardLabel) {
        this.merchantName = merchantName;
        this.timeoutSeconds = timeoutSeconds;
        this.useStandardLabel = useStandardLabel;
    }

    @Override
    public String toString() {
        return merchantName + " (" + timeoutSeconds + "s)";
    }
}
