package atws.shared.fyi;

/**
 * Which list the notification screen shows; passed as a serializable intent extra.
 */
public enum FyiType {
    FYI,
    BULLETIN,
    TWS_PUSH
}
