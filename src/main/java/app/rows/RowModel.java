/*
 * Abstract list model whose rows live in the RowList of a RowProvider. Each mutating method
 * changes that list first and then reports the change through the subclass's fireEvent or
 * fireChanged. EVENT_REMOVE with index -1 means all rows were cleared, and EVENT_ADD carries the
 * new row count rather than an index.
 */
package app.rows;

import app.ObjectVector;

public abstract class RowModel {
    public static int EVENT_REMOVE = 0;
    public static int EVENT_ADD = 1;
    public static int EVENT_UPDATE = 2;
    public static int EVENT_REFRESH = 3;

    /**
     * Starts empty rather than null.
     */
    private String text = "";
    private int version = 0;
    private final RowProvider provider;


    public RowModel(RowProvider rp) {
        provider = rp;
    }


    public void setText(String text) {
        this.text = text;
    }


    /**
     * Shows the given subtitle as the text of the model.
     */
    public void setSubtitle(String subtitle) {
        setText(subtitle);
    }


    public boolean isEnabled() {
        return true;
    }


    protected RowProvider getProvider() {
        return provider;
    }


    /**
     * Asks the provider on every call; DefaultRowProvider returns the same list each time.
     */
    public RowList getRowList() {
        return provider.getRows();
    }


    public String getText() {
        return text;
    }


    public void onShow() {
    }


    public void onHide() {
    }


    /**
     * Appends every element in order, e.g. 3 rows plus 2 fires EVENT_ADD with 5.
     */
    public void createRow(ObjectVector vec) {
        getRowList().addAll2(vec);
        notifyAdded();
    }


    public void notifyAdded() {
        fireEvent(EVENT_ADD, getRowList().size());
    }


    public void notifyChanged(int[] arr) {
        fireChanged(arr);
    }


    public void notifyUpdated(int index) {
        fireEvent(EVENT_UPDATE, index);
    }


    public void clearRows() {
        getRowList().removeAllElements();
        fireEvent(EVENT_REMOVE, -1);
    }


    public int getRowCount() {
        return getRowList().size();
    }


    /**
     * An index outside 0 to count−1 is ignored and no event is fired.
     */
    public void removeRow(int i) {
        if (i < getRowCount() && i >= 0) {
            getRowList().removeElementAt(i);
            fireEvent(EVENT_REMOVE, i);
        }
    }


    public void onUpdate() {
    }


    protected abstract void fireEvent(int type, int index);


    protected abstract void fireChanged(int[] items);


    public abstract String getTitle();


    public abstract String getSubtitle();


    public abstract String getEmptyMessage();
}
