/*
 * Empty marker type with no members, so it declares nothing to implement.
 */
package atws.shared.activity.orderentry;

public interface DialogMarker {
}
