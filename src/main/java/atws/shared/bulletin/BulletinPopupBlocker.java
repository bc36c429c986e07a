package atws.shared.bulletin;

/**
 * Marker interface with no members; only its presence on the activity matters.
 */
public interface BulletinPopupBlocker {
    // if this interface is implemented by the current activity,
    // automatic popup for bulletins will not work
}
