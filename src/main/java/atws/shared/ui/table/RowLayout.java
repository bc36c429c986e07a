package atws.shared.ui.table;

/**
 * Layout type of table rows; its LayoutStyle (inherited from LayoutType) tells whether a row uses
 * the configurable columns.
 */
public abstract class RowLayout extends LayoutType {

    protected RowLayout(String layoutTypeId) {
        super(layoutTypeId);
    }
}
