/*
 * Marker-interface subtype that reports whether it has been loaded.
 */
package atws.activity.base;

public interface FlagAware extends MarkerInterface
{
    boolean isLoaded();
}
