/*
 * Base cell holder that puts one text value from a row's cached record into a text view. The
 * row-level getText looks up the record with BaseColumn.getDetail and hands it to onFlagChanged,
 * which a subclass overrides, directly or through getText(CachedRecord) or getRecordText, to
 * produce the string. getValue gives a width hint for contract rows, and measureWidth measures
 * only rows whose record code passes isCodeZ. Most of the remaining members just forward to
 * getTextView, getText(Row) or toAtRow.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.ViewUtils;
import app.rows.ContractRow;
import app.rows.Row;
import pricing.CachedRecord;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;

public abstract class AbstractTextCell extends AbstractTextColumn implements IntListener {

    public AbstractTextCell(View parent, int aTextViewId, int aCellStyle) {
        super(parent, aTextViewId, aCellStyle);
    }

    @Override
    protected int getValue(Row e_) {
        int value;
        // Unselected contract rows get a width computed from the contract, its width source and
        // the highlight flag; selected rows and every other row type get the fixed value 3.
        if (e_ instanceof ContractRow && !e_.isSelected()) {
            final ContractRow c_ = (ContractRow) e_;
            value = ViewUtils.computeCellWidth(c_.getContract(), c_.getSource().getWidthSource(), shouldHighlight(c_));
        } else {
            value = 3;
        }
        return value;
    }

    /**
     * Subclasses may override this to force the highlight, as PositionColumn's cell does by
     * returning true.
     */
    protected boolean shouldHighlight(ContractRow c_) {
        return c_.isRestricted();
    }

    @Override
    protected String getText(Row e_) {
        String text = "";
        final CachedRecord record = BaseColumn.getDetail(e_);
        // A row with no cached record shows an empty string, and the text chain is never called
        // with null.
        if (record != null) {
            text = onFlagChanged(record);
        }
        return text;
    }

    @Override
    public void setWidthOffset(int aWidth) {
        TextView tv = getTextView();
        // Only a FixedColumnTextView takes a width offset; any other view ignores the call.
        if (tv instanceof FixedColumnTextView) {
            ((FixedColumnTextView) tv).setWidthOffset(aWidth);
        }
    }

    protected int measureWidth(Row e_) {
        final CachedRecord record = BaseColumn.getDetail(e_);
        final String code = record != null ? record.getCode() : null;
        // A missing record, or a code that fails isCodeZ, gives Integer.MAX_VALUE instead of a
        // measured width.
        return MarketDataAvailability.isCodeZ(code) ? ViewUtils.measureText(code, getText(e_), getTextView().getContext()) : Integer.MAX_VALUE;
    }

    /**
     * Text of the record; a cell overrides onFlagChanged, getText(CachedRecord) or getRecordText,
     * the three answer through each other in turn.
     */
    protected String onFlagChanged(CachedRecord a_) {
        return getText(a_);
    }

    protected String getText(CachedRecord a_) {
        return getRecordText(a_);
    }

    protected String getRecordText(CachedRecord a_) {
        return onFlagChanged(a_);
    }

    /**
     * Width the row's text asks for.
     */
    protected int getColumnWidth(Row e_) {
        return measureWidth(e_);
    }

    /**
     * The row as the source of price decorations and text colours, or null.
     */
    protected TextColorProvider getDecoration(Row r) {
        // getDecoration, getTextColorProvider, toColorProvider and getTextView(Row) all return the
        // same toAtRow result.
        return toAtRow(r);
    }

    protected TextColorProvider getTextColorProvider(Row r) {
        return toAtRow(r);
    }

    protected TextColorProvider toColorProvider(Row r) {
        return toAtRow(r);
    }

    protected TextColorProvider getTextView(Row r) {
        return toAtRow(r);
    }

    /**
     * Colours the text; 0 gives back the cell's default text colour.
     */
    protected void setTextColor(int color) {
        getTextView().setTextColor(color != 0 ? color : getDefaultTextColor());
    }

    protected TextView getValueView() {
        return getTextView();
    }

    protected String getRowText(Row r) {
        return getText(r);
    }

    protected String getRowValue(Row r) {
        return getText(r);
    }

    protected int getCellColor(Row r) {
        return getBaseColor(r);
    }

    protected String getCompositeText(Row r) {
        return getText(r);
    }

    protected void applyItalicStyle(MarketRecord t_) {
        final TextView view = getTextView();
        // A marker gives italic.
        view.setTypeface(null, t_.isShowMarker() ? Typeface.ITALIC : Typeface.NORMAL);
    }
}
