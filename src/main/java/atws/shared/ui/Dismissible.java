/*
 * Declares one callback for closing or removing something on request.
 */
package atws.shared.ui;

public interface Dismissible {
     void dismiss();
}
