/*
 * Base holder for one call or put cell of the option chain table: it turns a short touch into a
 * tap on the list row and prepares the colors that binding needs. The constructor resolves the
 * theme colors once through the supplied resolver, clears both text views and, unless told not to,
 * registers itself as the touch listener. bindRow acts only on OptionChainRow instances. When
 * MarketDataAvailability.isCodeZ accepts the row's change text for this side, it passes frozenFg
 * for both text colors to the subclass's render. A tap walks up the parents to the first ListView,
 * finds the row position and forwards it through onCellTapped to the owning table's onRowClicked.
 */
package atws.activity.combo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.NumberUtils;
import app.LogUtils;

import atws.app.R;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.ui.table.CellHolder;
import atws.shared.util.ViewUtils;

import com.connection.util.DebugLog;

import app.rows.Row;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import pricing.MarketDataAvailability;

abstract class OptionChainCell extends CellHolder implements View.OnTouchListener {
    /**
     * Locale.US is fixed, so formatNumber parses the US grouping and decimal separators whatever
     * the device locale is.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.US);

    /**
     * These timing logs are shared by all cells. timingBefore brackets the color lookups in the
     * constructor and timingAfter brackets bindRow, and both are marked only when
     * PerfTracer.enabled is true.
     */
    public static DebugLog timingBefore = new DebugLog();
    public static DebugLog timingAfter = new DebugLog();

    /**
     * These hold the point of the last ACTION_DOWN, or -1 when no tap is being tracked. A move of
     * 10 pixels or more on either axis sets them back to -1.
     */
    private float downX = -1;
    private float downY = -1;
    /**
     * This is true for the call side and false for the put side. It selects the row's change text
     * in bindRow and is passed along to onCellTapped.
     */
    private final boolean isCall;
    private final int frozenFg;
    protected final TextView primaryText;
    protected final TextView secondaryText;
    protected final Context context;

    protected final int primaryColor;
    protected final int secondaryColor;
    protected final int buyBlue100;
    protected final int buyBlue25;
    protected final int negativeRed100;
    protected final int negativeRed25;
    protected final int tableHeaderBg;
    protected final int inTheMoneyColor;
    /** The color of the selected order side. */
    protected final int highlightColor;

    public OptionChainCell(View view, boolean isCall, atws.shared.activity.optionchain.ColorResolver attrColorResolver, boolean needsOnTouchListener) {
        super(view);

        // The colors are read once per cell holder here, not on every bind.
        if (PerfTracer.enabled) { timingBefore.markStart(); }
        primaryColor = attrColorResolver.resolveAttr(R.attr.primary_text);
        secondaryColor = attrColorResolver.resolveAttr(R.attr.secondary_text);
        buyBlue100 = attrColorResolver.resolveAttr(R.attr.buy_blue_100);
        buyBlue25 = attrColorResolver.resolveAttr(R.attr.buy_blue_25);
        negativeRed100 = attrColorResolver.resolveAttr(R.attr.negative_red_100);
        negativeRed25 = attrColorResolver.resolveAttr(R.attr.negative_red_25);
        tableHeaderBg = attrColorResolver.resolveAttr(R.attr.table_header_bg);
        inTheMoneyColor = attrColorResolver.resolveAttr(R.attr.in_the_money);
        highlightColor = attrColorResolver.resolveAttr(R.attr.buy_sell_color);
        if (PerfTracer.enabled) { timingBefore.markEnd(); }

        primaryText = (TextView) view.findViewById(R.id.primary_text);
        secondaryText = (TextView) view.findViewById(R.id.secondary_text);

        // Either text view may be missing from the layout, so each one is cleared only if it was
        // found.
        if (null != primaryText)
            primaryText.setText("");
        if (null != secondaryText)
            secondaryText.setText("");

        this.isCall = isCall;
        // When needsOnTouchListener is false, this class sets no listener on the view, and onTouch
        // never reaches onCellTapped.
        if (needsOnTouchListener) {
            view.setOnTouchListener(this);
        }
        context = view.getContext();
        frozenFg = ViewUtils.getThemeColor(context, R.attr.frozen_fg);
    }

    public OptionChainCell(View view, boolean isCall, atws.shared.activity.optionchain.ColorResolver resolver) {
        this(view, isCall, resolver, true);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // DOWN records the point. MOVE cancels the tap once the finger leaves a 10-pixel square
        // around that point. UP calls handleTap only if the tap is still active and still inside
        // the square. For example, down at (100, 50) and up at (105, 58) fires a tap, while a move
        // to (112, 50) cancels it.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (isTapStarted(motionEvent)) {
                    handleTap(view, isCall);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTapActive() && !isTapInside(motionEvent)) {
                    downX = -1;
                    downY = -1;
                }
                break;
        }
        // always consume the event
        return true;
    }

    private boolean isTapStarted(MotionEvent motionEvent) {
        return isTapActive() && isTapInside(motionEvent);
    }

    private boolean isTapInside(MotionEvent motionEvent) {
        return isNearDown(motionEvent.getX(), motionEvent.getY());
    }

    /**
     * The test is strictly less than, so a difference of exactly 10 pixels on either axis counts
     * as outside.
     */
    private boolean isNearDown(float x, float y) {
        return Math.abs(x - downX) < 10 &&
            Math.abs(y - downY) < 10;
    }

    private boolean isTapActive() {
        return downX != -1 && downY != -1;
    }

    /**
     * This recurses up the parents until a ListView is found, so the cell can sit in nested
     * containers inside the row. It stops without action at the root or when the list reports
     * INVALID_POSITION for the view.
     */
    private void handleTap(View view, boolean isCall) {
        ViewGroup viewParent = (ViewGroup) view.getParent();
        if (viewParent != null) {
            if (viewParent instanceof ListView) {
                ListView listView = (ListView) viewParent;
                int position = listView.getPositionForView(view);
                if (position != ListView.INVALID_POSITION) {
                    onCellTapped(listView, position, isCall);
                }
            } else {
                handleTap(viewParent, isCall);
            }
        }
    }

    /**
     * Can be used by inherited classes to perform some action on tapping on cell.
     * @param listView - list element, containing this cell.
     * @param position - position one of list items.
     * @param isCall   - indication of call/put grid
     */
    protected void onCellTapped(final ListView listView, final int position, final boolean isCall) {
        // This casts the list's adapter to ChainColumnAdapter. sortAndNotify just returns the
        // owning OptionChainTableAdapter, so a cell tap adds a leg with tapped set to false.
        OptionChainTableAdapter.ChainColumnAdapter adapter = (OptionChainTableAdapter.ChainColumnAdapter) listView.getAdapter();
        adapter.sortAndNotify().onRowClicked(position, isCall, false);
    }

    @Override
    public void bindRow(Row row) {
        if (row instanceof OptionChainRow) {
            if (PerfTracer.enabled) { timingAfter.markStart(); }
            OptionChainRow optionChainRow = (OptionChainRow) row;
            String change = optionChainRow.change(isCall);
            // A code Z change text makes both text colors frozenFg instead of the theme's primary
            // and secondary text colors.
            boolean codeZ = MarketDataAvailability.isCodeZ(change);
            // bind to view

            int color1 = codeZ ? frozenFg : primaryColor;
            int color2 = codeZ ? frozenFg : secondaryColor;

            render(optionChainRow, color1, color2);
            if (PerfTracer.enabled) { timingAfter.markEnd(); }
        }
    }

    abstract void render(OptionChainRow row, final int primaryTextColor, final int secondaryTextColor);

    /**
     * This parses the text as a US-formatted number, truncates it to a long and passes that to
     * NumberUtils.abbreviate. For example, "1,234.9" is parsed to 1234.9 and passed as 1234. Empty
     * text and text that fails to parse are returned unchanged.
     */
    protected static String formatNumber(String result) {
        if (!LogUtils.isEmpty(result)) {
            try {
                result = (NumberUtils.abbreviate(NUMBER_FORMAT.parse(result).longValue()));
            } catch (ParseException e) {
                //just skip formatting
            }
        }
        return result;
    }
}
