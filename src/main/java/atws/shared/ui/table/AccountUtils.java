package atws.shared.ui.table;

/**
 * A row container that gives its count to the text views measuring against it.
 */
public interface AccountUtils extends CountProvider {
}
