package atws.shared.ui.table;

import android.content.Context;
import android.view.View;

import app.rows.Row;
import app.session.Selectable;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

/**
 * Base class for a per-row cell. The create* methods return null by default, meaning the cell adds
 * no view of its own.
 */
public abstract class CellHolder<A extends Row<T, P>, T extends Selectable, P> {

    private static final int transparentBlack = ResourceLookup.getColor(AppResources.ColorRes.transparent_black);
    private final int textColor;
    private final Context context;

    protected Context getContext() {
        return context;
    }

    /**
     * By default the index is ignored. RowViewHolder overrides this to use it.
     */
    public void bindRowAt(int idx, A rowData) {
        updateCell(idx, rowData);
    }

    /**
     * Shows the row at the position; by default the row is bound as it is.
     */
    public void updateCell(int position, A rowData) {
        bindRow(rowData);
    }

    public void bind(int position, A rowData) {
        bindRowAt(position, rowData);
    }

    public void bindRow(int position, A rowData) {
        bindRowAt(position, rowData);
    }

    /**
     * The view of the cell, the one createView makes; null when it makes none (the row keeps its own width).
     */
    public View getCellView(View convertView, Row rowData) {
        return createView(convertView, rowData);
    }

    /**
     * An extra view the cell adds to the row, or null.
     */
    public View getContentView(View convertView, Row rowData) {
        return createExtraView(convertView, rowData);
    }

    public View createView(View convertView, Row rowData) {
        return null;
    }

    public View createExtraView(View convertView, Row rowData) {
        return null;
    }

    public View createViewAt(View convertView, int index) {
        return null;
    }

    /**
     * Shows the row; a cell overrides bindRow, bind or updateRow, each passing to the next.
     */
    public void bindRow(A rowData) {
        bind(rowData);
    }

    public void bind(A rowData) {
        updateRow(rowData);
    }

    public void updateRow(A rowData) {
        setRow(rowData);
    }

    public void setRow(A rowData) {
        update(rowData);
    }

    /**
     * The cell's own update for the row; a cell with nothing of the row to show keeps this.
     */
    public void update(A rowData) {
    }

    /**
     * The view of the cell for the view type, see createViewAt.
     */
    public View createView(View convertView, int viewType) {
        return createViewAt(convertView, viewType);
    }

    /**
     * With a null convertView, the text color comes from a fixed resource and the context is null,
     * so getContext() can return null.
     */
    public CellHolder(View convertView) {
        if (convertView != null) {
            textColor = ViewUtils.getAttrColor(convertView, AppResources.AttrRes.primary_text);
            context = convertView.getContext();
        } else {
            textColor = ResourceLookup.getColor(AppResources.ColorRes.new_darker_text);
            context = null;
        }
    }

    public int getTransparentBlack() {
        return transparentBlack;
    }

    public int getTextColor() {
        return textColor;
    }
}
