/*
 * Base for option chain columns: the table's generic createHolder is routed to createCell with a
 * normal-size cell and a color resolver that returns 0 for every attribute. Subclasses supply the
 * actual cell through createCell.
 */
package atws.activity.combo;

import android.view.View;

import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.SimpleColumn;

abstract public class OptionChainColumn extends SimpleColumn {

    public OptionChainColumn(String textId, int widthWeight, int minWidth, int gravity, String... headerCaptions) {
        super(textId, widthWeight, minWidth, gravity, headerCaptions);
    }

    @Override
    public CellHolder createHolder(View cellView) {
        return createCell(cellView, false, new ColorResolver() {
            @Override
            public int resolveAttr(int attrId) {
                return 0;
            }
        });
    }

    public abstract CellHolder createCell(View cellView, boolean isBig, ColorResolver resolver);

}
