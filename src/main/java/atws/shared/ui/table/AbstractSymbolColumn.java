/*
 * Holds the symbol and exchange text views of a table cell, found by id in the row view, and
 * routes the generic cell calls onto them. The constructor tags both views and sizes each one with
 * AdjustableTextView, based on the text size the view has from the layout. The symbol size is also
 * kept for subclasses. Every setter checks for a missing view, so a layout without either view
 * just ignores those calls. Text, description and main colour calls go to the symbol; secondary
 * text, secondary colour and description visibility go to the exchange.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

/**
 * Abstract column with symbol and exchange.
 */
public abstract class AbstractSymbolColumn extends CellHolder {

    private final TextView symbolView;
    /**
     * Stays 0 when the layout has no symbol view.
     */
    private float symbolTextSize;
    private final TextView exchangeView;
    protected TextView getSymbolView() {
        return symbolView;
    }

    protected float getSymbolTextSize() {
        return symbolTextSize;
    }

    public AbstractSymbolColumn(View view) {
        this(view, AppResources.ViewIds.SYMBOL, AppResources.ViewIds.ADD_INFO);
    }

    public AbstractSymbolColumn(View view, int symbolViewId, int exchangeViewId) {
        super(view);
        symbolView = (TextView) ViewUtils.findView(view, symbolViewId);

        if (symbolView != null) {
            ViewUtils.tagView(symbolView, null, "SYMBOL");
            // The size is captured before applyTextSize is called, so getSymbolTextSize reports
            // the value taken from the layout.
            symbolTextSize = symbolView.getTextSize();

            AdjustableTextView.applyTextSize(view, symbolTextSize, symbolView);
        }

        exchangeView = (TextView) ViewUtils.findView(view, exchangeViewId);
        if (exchangeView != null) {
            ViewUtils.tagView(exchangeView, null, "EXCHANGE");
            final float textSize = exchangeView.getTextSize();
            AdjustableTextView.applyTextSize(view, textSize, exchangeView);
        }
    }

    public void setSymbol(String text) {
        if (symbolView != null) {
            symbolView.setText(text);
        }
    }

    public void setSymbolColor(int textColor) {
        if (symbolView != null) {
            symbolView.setTextColor(textColor);
        }
    }

    public void setExchange(String text) {
        if (exchangeView != null) {
            exchangeView.setText(text);
        }
    }

    public void setExchangeColor(int textColor) {
        if (exchangeView != null) {
            exchangeView.setTextColor(textColor);
        }
    }

    public void setExchangeVisibility(int visibility) {
        if (exchangeView != null) {exchangeView.setVisibility(visibility);}
    }

    /**
     * The main text of the cell is the symbol, the secondary text the exchange (or other
     * additional information) next to it.
     */
    public TextView getTextView() {
        return symbolView;
    }

    /**
     * Colour of the symbol: the theme's text colour.
     */
    protected int getSymbolColor() {
        return getTextColor();
    }

    public void setText(String text) {
        setSymbol(text);
    }

    /**
     * Writes the symbol view. The separate description view held by AbstractDescriptionColumn is
     * not touched here.
     */
    public void setDescriptionText(String text) {
        setSymbol(text);
    }

    public void applyColor(int textColor) {
        setSymbolColor(textColor);
    }

    /**
     * Returns null, not an empty string, when the layout has no exchange view.
     */
    public String getSecondaryText() {
        return exchangeView != null ? exchangeView.getText().toString() : null;
    }

    public void setSecondaryText(String text) {
        setExchange(text);
    }

    public void setSecondaryTextColor(int textColor) {
        setExchangeColor(textColor);
    }

    public void setSecondaryColor(int textColor) {
        setExchangeColor(textColor);
    }

    /**
     * Shows or hides the exchange view, which serves as the cell's secondary line.
     */
    public void setDescriptionVisibility(int visibility) {
        setExchangeVisibility(visibility);
    }

}
