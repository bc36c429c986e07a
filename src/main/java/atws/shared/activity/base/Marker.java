package atws.shared.activity.base;

/**
 * Marker interface.
 */
public interface Marker {
}
