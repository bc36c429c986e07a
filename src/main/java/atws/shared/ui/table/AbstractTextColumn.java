/*
 * Base for single-text-view table cells that colour their text and background by a per-row value
 * state. An update reads the state with getState and passes it through bindCell and updateCell to
 * applyValue. applyValue picks the text and background colours and writes the background through
 * setBackground. Subclasses plug in through small hooks for text, value, base colour,
 * colourization, bold and click action. When the text view can supply fixed text sizes, the
 * background is a HighlightDrawable, and its highlight colour changes instead of the view's
 * background.
 */
package atws.shared.ui.table;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.ui.component.ActionListener;
import atws.shared.util.ViewUtils;

public abstract class AbstractTextColumn extends FixedWidthColumn {

    private final HighlightDrawable backgroundDrawable;
    /**
     * Last background colour applied. It starts at 0, which equals Color.TRANSPARENT, so a first
     * transparent background does not count as a change.
     */
    private int currentBackground;

    protected boolean hasClickAction() {
        return false;
    }

    protected Runnable getClickAction() {
        return null;
    }

    /**
     * Returns null for rows that do not provide text colours, so callers must accept null.
     */
    protected static TextColorProvider toAtRow(Row row) {
        return row instanceof TextColorProvider ? (TextColorProvider)row : null;
    }

    public AbstractTextColumn(View view, int columnIndex, int listIndex) {
        super(view, columnIndex, listIndex);

        final TextView tv = getTextView();

        // hasClickAction is called while the constructor chain is still running, so an override
        // must not depend on subclass fields. The action itself is fetched on every click and may
        // be null.
        if (hasClickAction() && tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable clickAction = getClickAction();
                    if (clickAction != null) {
                        clickAction.run();
                    }
                }
            });
        }

        if(tv instanceof FixedColumnTextView && view instanceof CountProvider){
            ((FixedColumnTextView)tv).setMeasureSource(
                    (CountProvider) view);
        }

        if(tv instanceof HighlightDrawable.FixedTextSizeProvider){
            backgroundDrawable = new HighlightDrawable(
                    (HighlightDrawable.FixedTextSizeProvider)tv);
            tv.setBackgroundDrawable(backgroundDrawable);
        } else {
            backgroundDrawable = null;
        }
    }

    @Override
    public void updateCell(int position, Row row) {
        // The old text is kept so that, when binding leaves the text unchanged, the parent's
        // refreshText still runs for the row.
        CharSequence oldText = getTextView().getText();
        int value = getState(row);
        bindCell(row, value);
        if (oldText.equals(getTextView().getText())) {
            super.refreshText(row);
        }
    }

    protected void applyValue(Row row, int value) {
        boolean colorizeText = isColorized();
        // With colorization off, the background is the default and the text takes the row's base
        // colour. With it on, ViewUtils derives both from the state, the default background and
        // the bold setting.
        int color = colorizeText? ViewUtils.backgroundColorFor(value, getDefaultBackground(), isBold(), getTextView().getContext()) : getDefaultBackground();
        int textColor = colorizeText?getColorForValue(row, value) : getBaseColor(row) ;

        // A state of 2 combined with hasValue false, which is the default, replaces the text with
        // three question marks before the colours apply.
        if (value == 2 && !hasValue()) {
            getTextView().setText("???");
        }

        getTextView().setTextColor(textColor);
        setBackground(color);
    }

    @SuppressWarnings("unused")
    protected int getColorForValue(Row row, int value) {
        return ViewUtils.textColorFor(value, getBaseColor(row), isBold(), getTextView().getContext());
    }

    protected boolean isColorized() {
        return shouldAdjustColor();
    }

    /**
     * Whether the value state colours the text; a cell overrides this or isColorized.
     */
    protected boolean shouldAdjustColor() {
        return true;
    }

    protected boolean isBold() {
        return isBoldEnabled();
    }

    protected boolean isBoldEnabled() {
        return false;
    }

    protected boolean hasValue() {
        return false;
    }

    @SuppressWarnings("unused")
    protected int getBaseColor(Row row) {
        return getDefaultTextColor();
    }

    /**
     * The text colour of the theme for cells.
     */
    protected int getDefaultTextColor() {
        return getTextColor();
    }

    /**
     * No background unless the value state colours it.
     */
    protected int getDefaultBackground() {
        return Color.TRANSPARENT;
    }

    protected void setBackground(int bgColor){
        if(backgroundDrawable == null){
            getTextView().setBackgroundColor(bgColor);
        } else {
            backgroundDrawable.setHighlightColor(bgColor);
        }

        // A text view that is an ActionListener is notified only when the colour differs from the
        // previous one. For example, a change from transparent to a highlight fires once, and
        // repeating the same highlight fires nothing.
        if (currentBackground != bgColor && getTextView() instanceof ActionListener) {
            ((ActionListener)getTextView()).onAction();
        }

        currentBackground = bgColor;
    }

    /**
     * State of the row's value (2 for no data); a cell that knows states overrides getValue.
     */
    protected int getState(Row row) {
        return getValue(row);
    }

    /**
     * The default state is 0, so a cell that does not override this never shows the ???
     * placeholder.
     */
    protected int getValue(Row row) {
        return 0;
    }

    /**
     * Text of the cell for the row; a cell overrides getText or getCellText.
     */
    protected String getText(Row row) {
        return getCellText(row);
    }

    protected String getCellText(Row row) {
        return "";
    }

    @Override
    protected String formatText(Row row) {
        return getText(row);
    }

    /**
     * Shows the row's value in its state; cells decorate the text here before calling this.
     */
    protected void bindCell(Row row, int state) {
        updateCell(row, state);
    }

    protected void updateCell(Row row, int state) {
        applyValue(row, state);
    }

    /**
     * Extra width the table gives the cell beyond its share.
     */
    public void setWidthOffset(int width) {
        // Only a FixedColumnTextView takes the offset; other views ignore it. setColumnWidth,
        // setMaxWidth and onValueChanged all end here with the same argument.
        final TextView tv = getTextView();
        if (tv instanceof FixedColumnTextView) {
            ((FixedColumnTextView) tv).setWidthOffset(width);
        }
    }

    public void setColumnWidth(int width) {
        setWidthOffset(width);
    }

    public void setMaxWidth(int width) {
        setWidthOffset(width);
    }

    public void onValueChanged(int extraWidth) {
        setWidthOffset(extraWidth);
    }
}
