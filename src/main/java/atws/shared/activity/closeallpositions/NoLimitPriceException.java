/*
 * Checked exception with no members of its own; only its type carries meaning.
 */
package atws.shared.activity.closeallpositions;

public class NoLimitPriceException extends Exception {
}
