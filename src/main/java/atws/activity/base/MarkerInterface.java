package atws.activity.base;

/**
 * Marker interface.
 */
public interface MarkerInterface
{}
