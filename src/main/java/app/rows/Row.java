/*
 * Base row for list models. It holds selection, expansion, a typed data object and a string tag.
 * Every query method returns a neutral default, false or null, which subclasses can override.
 * isPlain is derived from hasPosition and isOption, so overriding either also changes it.
 */
package app.rows;

import app.session.Selectable;
import atws.shared.columns.Flag;

import java.util.List;

public abstract class Row<T extends Selectable, P> {

    private boolean selected = false;
    private boolean expanded = false;


    public boolean isSelected() {
        return selected;
    }


    public boolean isExpanded() {
        return expanded;
    }


    /**
     * E.g. a ContractRow for a combo with legs is not plain.
     */
    public boolean isPlain() {
        return !hasPosition() && !isOption();
    }


    public boolean hasPosition() {
        return false;
    }


    public boolean isOption() {
        return false;
    }


    public boolean isHeader() {
        return false;
    }


    /**
     * True for the trailing row that asks for more rows to be loaded.
     */
    public boolean isLoadMore() {
        return false;
    }


    /**
     * True for a row that the app predefines and the user cannot remove.
     */
    public boolean isPredefined() {
        return false;
    }


    private T data;


    public T getData() {
        return data;
    }


    public String getCaption() {
        return null;
    }


    public Object getValue() {
        return null;
    }


    public P getPayload() {
        return null;
    }


    public void setSelected(boolean v) {
        selected = v;
    }


    public void setExpanded(boolean flag) {
        expanded = flag;
    }


    public void setData(T dt) {
        data = dt;
    }


    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    public <RowType extends Row> List<RowType> getChildren() {
        return null;
    }


    public String getCellText(int c, Flag flag) {
        return null;
    }


    /**
     * A subclass that overrides only getCellText gets the same text here.
     */
    public String getFormattedText(int r, Flag col) {
        return getCellText(r, col);
    }


    private String tag;


    public void setTag(String val) {
        tag = val;
    }


    public String getTag() {
        return tag;
    }
}
