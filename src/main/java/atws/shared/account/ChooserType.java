package atws.shared.account;

/**
 * The account choosers an allocation can offer: the primary (account or group) chooser and the
 * secondary (sub-account) chooser.
 */
public enum ChooserType {
    PRIMARY_CHOOSER,
    SECONDARY_CHOOSER
}
