/*
 * Maps one row index to another int through resolve.
 */
package atws.shared.activity.optionchain;

public interface RowIndexMapper {
    int resolve(int row);
}
