/*
 * Text cell for a bid or ask size. Its background layers a BidAskBackgroundDrawable under a shadow
 * drawable. setSizeInfo passes the row's label to the text and the row to the drawable. The left
 * padding reserves room for the rotated mode name only when one is present.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import app.view.ZoneRow;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.FixedColumnTextView;

public class BookTraderBidAskCell extends FixedColumnTextView {

    private final int scrollInset;
    private BidAskBackgroundDrawable bidAskDrawable;

    {
        // The instance initializer runs before every constructor body, so scrollInset is set
        // before init and updatePadding use it.
        scrollInset = ResourceLookup.getDimensionPixels(AppResources.DimenRes.standart_scroll_inset);
    }

    public BookTraderBidAskCell(Context context) {
        super(context);
        init(context);
    }

    public BookTraderBidAskCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookTraderBidAskCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The drawable gets its own copy of the cell's paint, so changing its text size does not
        // change the cell's text.
        bidAskDrawable = new BidAskBackgroundDrawable(new TextPaint(getPaint()), context);
        Drawable shadow = ResourceLookup.getDrawable(AppResources.DrawableRes.booktrader_cell_bg);
        setBackgroundDrawable(new LayerDrawable(new Drawable[] { bidAskDrawable, shadow }));
    }

    @Override
    public void setFixedTextSize(float fixedTextSize) {
        super.setFixedTextSize(fixedTextSize);
        bidAskDrawable.getPaint().setTextSize(fixedTextSize);
        // The padding depends on the text size, so it is recomputed after every size change.
        updatePadding(bidAskDrawable.getRow());
    }

    public void setSizeInfo(ZoneRow.ModeLabel row) {
        setText(row.getLabelOrEmpty());
        bidAskDrawable.setRow(row);
        updatePadding(row);
    }

    private void updatePadding(ZoneRow.ModeLabel row) {
        // Example: with a fixed text size of 15 and a non-empty mode name the left padding is
        // ceil(7.5) = 8; with no mode name it is 0. The padding is reset only when the left value
        // changes.
        int leftPadding = (bidAskDrawable.getRow() != null && !app.LogUtils.isEmpty(bidAskDrawable.getRow().getModeName())) ? (int) Math.ceil(getFixedTextSize() / 2.0f) : 0;
        if (leftPadding != getPaddingLeft()) {
            setPadding(leftPadding, 0, scrollInset, 0);
        }
    }
}
