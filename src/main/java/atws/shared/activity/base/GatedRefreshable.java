/*
 * A Marker that also reports whether it is currently enabled.
 */
package atws.shared.activity.base;

public interface GatedRefreshable extends Marker {
    boolean isEnabled();
}
