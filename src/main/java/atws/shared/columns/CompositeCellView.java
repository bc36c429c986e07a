/*
 * Renders one table cell whose text is built from every field of a column descriptor. The
 * constructor turns the column's display rules into ColumnRule flags and one CombineMode, and
 * bindCell then either joins the field values into a single string or, in COMBINE_ROWS mode,
 * writes each field into its own stacked TextView. Colors come from resolveColor, which combines
 * live market record prices, positive/negative change coloring and option chain buy/sell colors.
 * The flag stored by onFlagChanged is passed to every field lookup, and for option chain rows it
 * picks which side's data is used. The option chain color provider and resolver are set through
 * callbacks after construction and are checked for null before use.
 */
package atws.shared.columns;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.DateUtils;
import app.LogUtils;

import app.columns.ColumnsDescriptor;
import app.columns.ColumnsDescriptor.ColumnDescriptor;
import app.columns.ColumnsDescriptor.DisplayRule;
import app.columns.ColumnsDescriptor.FieldDescriptor;

import app.rows.ContractRow;
import app.rows.Row;

import atws.shared.AppResources;
import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.DimenRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.optionchain.AttrColorResolver;
import atws.shared.activity.optionchain.OptionChainColors;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.activity.optionchain.OptionChainUtils;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.AbstractTextCell;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.IntListener;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TextColorProvider;
import atws.shared.util.OptionExerciseHelper;
import atws.shared.util.ViewUtils;

import contract.ComboContract;
import contract.HashUtil;

import messages.core.FixTags;

import pricing.CachedRecord;
import pricing.MarketRecord;
import pricing.OrderSide;
import pricing.TradingControl;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeCellView extends AbstractTextCell implements ColumnCallback, IntListener {

    private final WebAppColumn model;
    /**
     * May be null when the inflated layout has no zigzag icon; all zigzag handling in bindCell is
     * then skipped.
     */
    private final View zigzagView;

    /**
     * Each rule is enabled when the column's own rule list or any of its fields carries that rule;
     * see ColumnRule.
     */
    private final ColumnRule inTheMoneyRule;
    private final ColumnRule negPosRule;
    private final ColumnRule marketDataTypeRule;
    private final ColumnRule haltedRule;
    private final ColumnRule priceRule;
    private final ColumnRule zigZagRule;
    private final ColumnRule priceTickRule;
    private final ColumnRule timeRule;
    private final ColumnRule fxChangeRule;
    private final ColumnRule applyItalicsRule;

    private final CombineMode combineMode;
    private final int inTheMoneyColor;
    private OptionChainColors colorProvider;
    private AttrColorResolver colorResolver;
    /**
     * Last flag received by onFlagChanged, null until the first call; it is handed to every
     * getFixValueAt lookup and only takes effect at the next bind.
     */
    private Flag filter;
    /**
     * Filled only in COMBINE_ROWS mode, keyed by each field's FIX tag, so bindCell can find the
     * view for a field.
     */
    private final Map<Integer, TextView> cellsByColumnId = new HashMap<>(2);

    CompositeCellView(WebAppColumn model, View v, int defaultWidth, int maxWidth) {
        super(v, defaultWidth, maxWidth);
        zigzagView = v.findViewById(ViewIds.zigzagIcon);
        this.model = model;
        ColumnDescriptor columnDescriptor = model.getColumn();
        List<DisplayRule> rules = columnDescriptor.getDisplayRules();
        List<FieldDescriptor> fields = columnDescriptor.getFields();
        negPosRule = new ColumnRule(DisplayRule.NEG_POS, rules, fields);
        marketDataTypeRule = new ColumnRule(DisplayRule.MARKET_DATA_TYPE, rules, fields);
        haltedRule = new ColumnRule(DisplayRule.HALTED, rules, fields);
        priceRule = new ColumnRule(DisplayRule.PRICE, rules, fields);
        zigZagRule = new ColumnRule(DisplayRule.ZIG_ZAG, rules, fields);
        priceTickRule = new ColumnRule(DisplayRule.PRICE_TICK, rules, fields);
        timeRule = new ColumnRule(DisplayRule.TIME, rules, fields);
        fxChangeRule = new ColumnRule(DisplayRule.FX_CHANGE, rules, fields);
        inTheMoneyRule = new ColumnRule(DisplayRule.IN_THE_MONEY, rules, fields);
        applyItalicsRule = new ColumnRule(DisplayRule.APPLY_ITALICS, rules, fields);
        // Fixed for the lifetime of the cell; it decides both the view structure built below and
        // how bindCell fills it.
        combineMode = CombineMode.fromRules(rules);

        int cellPadding = ResourceLookup.getDimensionPixels(DimenRes.web_app_column_gap);
        final TextView contentView = getTextView();
        contentView.setPadding(cellPadding, 0, cellPadding, 0);
        inTheMoneyColor = ViewUtils.getThemeColor(v.getContext(), ColorIds.in_the_money);
        // Integer.MAX_VALUE means the model has no gravity, and the layout's own gravity is kept.
        int gravity = model.getGravity();
        if (gravity != Integer.MAX_VALUE) {
            contentView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        }
        if (combineMode == CombineMode.COMBINE_ROWS) {
            createCompositeCells(v, fields, contentView);
        }
    }

    @Override
    protected int getCellColor(Row r) {
        int color;
        // Contract rows and selected rows keep the base color: MAX_VALUE lets resolveColor apply
        // it. Otherwise the live market record's price decides the color, with market data
        // availability as the fallback.
        if (r instanceof ContractRow || r.isSelected()) {
            color = Integer.MAX_VALUE;
        } else {
            // The market record is looked up only when the row has a non-empty conidex value;
            // otherwise the market data availability fallback below is used.
            String conid = model.getFixValueAt(r, FixTags.conidex.getTag(), filter);
            String secType = model.getFixValueAt(r, FixTags.secType.getTag(), filter);
            final String price;
            MarketRecord record = LogUtils.isNotEmptyText(conid)
                    ? TradingControl.getInstance().getMarketRecord(new ComboContract(conid), HashUtil.normalize(secType), null) : null;
            price = record != null ? record.getFormattedPrice() : null;
            if (record != null && LogUtils.isNotEmptyText(price)) {
                color = ViewUtils.getPriceColor(price, record.getDecimals(), record.getMinTick(), record.getTickSize(), false);
            } else {
                // Without a live price, the color comes from market data availability, using the
                // listing exchange when the exchange field is empty.
                String marketDataAvl = model.getFixValueAt(r, FixTags.marketDataAvailability.getTag(), filter);
                String exchange = model.getFixValueAt(r, FixTags.exchange.getTag(), filter);
                if (LogUtils.isEmptyText(exchange)) {
                    exchange = model.getFixValueAt(r, FixTags.listingExchange.getTag(), filter);
                }
                color = ViewUtils.getMarketDataColor(marketDataAvl, secType, exchange, false, false);
            }
        }

        return color;
    }

    /**
     * The first field reuses the existing content view and every later field gets a newly inflated
     * view appended below it, giving one line per field.
     */
    private void createCompositeCells(View v, List<FieldDescriptor> fields, TextView contentView) {
        ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);
        int i = 0;
        for (FieldDescriptor field : fields) {
            TextView tv;
            if (i == 0) {
                tv = contentView;
            } else {
                tv = (TextView) LayoutInflater.from(v.getContext()).inflate(LayoutIds.web_app_column_cell_txt_view, null);
                ((LinearLayout) v).addView(tv);
            }
            cellsByColumnId.put(field.getFixTag(), tv);
            // The view is added before its layout params are read because inflating with a null
            // root leaves it without params, and addView assigns default ones.
            ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Fields at even indexes (0, 2, ...) are bold with the larger size and the others use
            // the smaller size, e.g. three fields give bold, small, bold; the pixel dimension is
            // divided by density because setTextSize(float) takes scaled units.
            if (((i + 1) % 2) != 0) {
                tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));
                tv.setTextSize(ResourceLookup.getDimensionPixels(DimenRes.web_app_column_row_composite_text_size) / ViewUtils.getDensity());
            } else {
                tv.setTextSize(ResourceLookup.getDimensionPixels(DimenRes.web_app_column_row_composite_smaller_text_size) / ViewUtils.getDensity());
            }
            i++;
        }
    }

    @Override
    protected String getCompositeText(Row r) {
        StringBuilder table = new StringBuilder();
        int count = 0;
        for (FieldDescriptor field : model.getColumn().getFields()) {
            if (ColumnsDescriptor.specialOptionKeys.contains(field.getId())) {
                continue; //option specific fields are skipped here
            }
            String value = getColumnText(r, field);
            combineMode.appendCell(table, value, count);
            count++;
        }
        return table.length() > 0 ? table.toString() : null;
    }

    /**
     * The time rule is checked first and wins over the FX change rule. An empty value is formatted
     * as "" under the time rule and is returned unchanged under the FX rule.
     */
    protected String getColumnText(Row r, FieldDescriptor field) {
        String value = model.getFixValueAt(r, field.getFixTag(), filter);
        if (timeRule.isEnabled()) {
            value = formatTime(value);
        } else if (!LogUtils.isEmptyText(value) && fxChangeRule.isEnabled()) {
            String secType = model.getFixValueAt(r, FixTags.secType.getTag(), filter);
            TextColorProvider decorationProvider = getTextColorProvider(r);
            // The precision hint comes from the row's color provider index. If that counts as
            // unset, the row's price rendering hint field is parsed instead, and a missing or
            // non-numeric value leaves the hint as it was.
            int pricePrecisionHint = decorationProvider != null ? decorationProvider.getIndex() : Integer.MAX_VALUE;
            if (LogUtils.isUnsetValue(pricePrecisionHint)) {
                try {
                    pricePrecisionHint = Integer.valueOf(model.getFixValueAt(r, FixTags.priceRenderingHint.getTag(), filter));
                } catch (Exception e) {
                    //quetly
                }
            }
            value = MarketRecord.stripLeadingZeros(value, secType, pricePrecisionHint);
        }
        return value;
    }

    /**
     * Joins the raw field values with no separators or formatting; bindCell passes the result as
     * the single value used for price styling.
     */
    private String getConcatenatedText(Row r) {
        StringBuilder table = new StringBuilder();
        for (FieldDescriptor field : model.getColumn().getFields()) {
            if (ColumnsDescriptor.specialOptionKeys.contains(field.getId())) {
                continue; //option specific fields are skipped here
            }

            final String text = model.getFixValueAt(r, field.getFixTag(), filter);
            if (LogUtils.isNotEmptyText(text)) {
                table.append(text);
            }
        }
        return table.toString();
    }

    /**
     * Uses the shared static calendar, so all cells format times through the same instance.
     */
    private static String formatTime(String value) {
        return LogUtils.isNotEmptyText(value) ? DateUtils.formatTimeWithSeconds(value, calendar) : "";
    }

    @Override
    protected void bindCell(Row r, int rowPosition) {
        // The whole cell is bound once through super.bindCell, and each field view is then bound
        // with applySuperBind false so the superclass bind is not repeated. Unlike
        // getCompositeText, this loop also covers option-specific fields, which have views of
        // their own.
        if (combineMode == CombineMode.COMBINE_ROWS) {
            super.bindCell(r, rowPosition);
            for (FieldDescriptor field : model.getColumn().getFields()) {
                final int fixTag = field.getFixTag();
                TextView tv = cellsByColumnId.get(fixTag);
                bindCell(r, rowPosition, tv, getColumnText(r, field), model.getFixValueAt(r, fixTag, filter), false);
                tv.setTextColor(resolveColor(r, field));
            }
        } else {
            // The concatenated raw values and the display text both come from r.
            bindCell(r, rowPosition, getTextView(), getCompositeText(r), getConcatenatedText(r), true);
        }
    }

    /**
     * Applies text, price style, tick arrow, superclass bind, zigzag icon, in-the-money
     * background, italics and option chain background in that order, so the later steps are the
     * ones left in effect.
     */
    protected void bindCell(Row r, int rowPosition, TextView customTextView, CharSequence txt, String formattedSingleValue, boolean applySuperBind) {
        // When the market data type rule is off, the fixed position 3 is used instead of the real
        // row position; getColorForValue makes the same substitution.
        rowPosition = marketDataTypeRule.isEnabled() ? rowPosition : 3;
        customTextView.setText(txt);
        if (priceRule.isEnabled()) {
            PriceDecorations.applyPriceStyle(getTextColorProvider(r), customTextView, formattedSingleValue);
        }
        if (priceTickRule.isEnabled()) {
            PriceDecorations.setColorIndex(customTextView, rowPosition);
            Integer priceTick = 0;
            try {
                // The tick tag comes from the field carrying the price tick rule (or the first
                // field), else priceTickDirection; a missing or non-numeric value leaves the tick
                // at 0, the same value used when the rule is off.
                FieldDescriptor column = priceTickRule.getColumn();
                int tickTag = column != null ? column.getFixTag() : FixTags.priceTickDirection.getTag();
                priceTick = Integer.parseInt(model.getFixValueAt(r, tickTag, filter));
            } catch (Exception e) {
                // keep the default tick
            }
            if (priceTick != null) {
                PriceDecorations.setPriceTick(customTextView, priceTick.intValue());
            }
        } else {
            PriceDecorations.setPriceTick(customTextView, 0);
        }
        // Runs after the text and price decorations and before the zigzag, background and typeface
        // steps.
        if (applySuperBind) {
            super.bindCell(r, rowPosition);
        }
        if (zigzagView != null) {
            if (zigZagRule.isEnabled()) {
                String zigzagValue = null;
                FieldDescriptor column = zigZagRule.getColumn();
                if (column != null) {
                    zigzagValue = model.getFixValueAt(r, column.getFixTag(), filter);
                }
                // With no zigzag field value, the global conflict flag alone is enough to pass
                // "true" to the visibility check.
                if (zigzagValue == null && TradingControl.getInstance().isConflictFlag()) {
                    zigzagValue = Boolean.TRUE.toString();
                }
                OptionExerciseHelper.setVisibleIfEligible(zigzagView, zigzagValue);
            } else if (zigzagView.getVisibility() != View.GONE) {
                zigzagView.setVisibility(View.GONE);
            }
        }

        if (inTheMoneyRule.isEnabled()) {
            String itemOnItm = null;
            FieldDescriptor column = inTheMoneyRule.getColumn();
            if (column != null) {
                itemOnItm = model.getFixValueAt(r, column.getFixTag(), filter);
            }
            // Any non-empty value in the rule's field colors both the whole cell and the text
            // view; an empty value sets transparent, so a rebound cell drops an earlier row's
            // color.
            int color = LogUtils.isNotEmptyText(itemOnItm) ? inTheMoneyColor : Color.TRANSPARENT;
            setCellBackground(color);
            customTextView.setBackgroundColor(color);
        }

        if (applyItalicsRule.isEnabled()) {
            // Only a value that parses as true gives italics. Passing a null typeface uses the
            // default family with the chosen style, so it replaces the bold typeface that
            // createCompositeCells sets on alternate rows.
            boolean italics = Boolean.parseBoolean(model.getFixValueAt(r, FixTags.baseValueConversion.getTag(), filter));
            customTextView.setTypeface(null, italics ? Typeface.ITALIC : Typeface.NORMAL);
        }

        // The option chain background goes on the text view and on its parent, so stacked rows and
        // the surrounding layout share one color.
        if (r instanceof OptionChainRow && colorProvider != null) {
            boolean callSide = filter != null && filter.getEnabled();
            OptionChainUtils.setRowBackground((OptionChainRow) r, callSide, customTextView, colorProvider);
            OptionChainUtils.setRowBackground((OptionChainRow) r, callSide, (View) customTextView.getParent(), colorProvider);
        }
    }

    @Override
    protected boolean isBold() {
        // Bold text depends only on whether the halted rule is enabled for this column.
        return haltedRule.isEnabled();
    }

    @Override
    public void setMaxWidth(int actualMaxWidth) {
        // Only a FixedColumnTextView uses the width, as an offset; other text views ignore it.
        TextView textView = getTextView();
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).setWidthOffset(actualMaxWidth);
        }
    }

    @Override
    protected String getRecordText(CachedRecord rec) {
        StringBuilder value = new StringBuilder();
        for (FieldDescriptor field : model.getColumn().getFields()) {
            if (ColumnsDescriptor.specialOptionKeys.contains(field.getId()))
                continue; //option specific fields are skipped here
            value.append(model.getDataValue(rec, field.getFixTag()));
        }
        return value.toString();
    }

    @Override
    protected int getBaseColor(Row r) {
        // A null field makes resolveColor color by the whole composite text instead of one field's
        // text.
        return resolveColor(r, null);
    }

    /**
     * For action columns the first character of the side value picks the color. Otherwise the
     * market-data color is tried first, then positive/negative change coloring of the text if the
     * neg/pos rule matches, then the default color; option chain rows may override the result
     * last.
     */
    protected int resolveColor(Row r, FieldDescriptor field) {
        int color;
        if (model.isActionColumn()) {
            String actionString = model.getFixValueAt(r, FixTags.side.getTag(), filter);
            color = LogUtils.isNotEmptyText(actionString) ? ViewUtils.getSymbolColor(actionString.charAt(0), getTextView().getContext()) : getDefaultColor();
        } else {
            String value;
            if (field == null) {
                value = getCompositeText(r);
            } else {
                value = getColumnText(r, field);
            }
            if (marketDataTypeRule.isEnabled()) {
                color = getCellColor(r);
                // Integer.MAX_VALUE from getCellColor marks a contract or selected row, which
                // falls through to the value-based color.
                if (color == Integer.MAX_VALUE) {
                    // For a null field this matches whenever the rule is enabled; for a real
                    // field, only when it is the field the rule was resolved to.
                    if (negPosRule.matches(field)) {
                        color = ViewUtils.getChangeColor(value, null, getNeutralColor());
                    } else {
                        color = getDefaultColor();
                    }
                }
            } else {
                if (negPosRule.matches(field)) {
                    color = ViewUtils.getChangeColor(value, null, getNeutralColor());
                } else {
                    color = getDefaultColor();
                }
            }
            //price/size columns get a side specific color
            if (r instanceof OptionChainRow && colorProvider != null) {
                // The side comes from the option chain data picked by the flag: a buy order colors
                // ask price/size columns blue and a sell order colors bid price/size columns red,
                // overriding every earlier choice.
                final OrderSide orderSide = ((OptionChainRow) r).getData(filter != null && filter.getEnabled()).getSide();
                if (orderSide == OrderSide.BUY && model.isAskPriceSize()) {
                    color = colorProvider.getColor(ColorIds.buy_blue_100);
                } else if (orderSide == OrderSide.SELL && model.isBidPriceSize()) {
                    color = colorProvider.getColor(ColorIds.negative_red_100);
                }
            }
        }
        return color;
    }

    @Override
    protected int getColorForValue(Row r, int rowPosition) {
        // The same substitution as in bindCell, so the bound text and its value color use the same
        // position.
        rowPosition = marketDataTypeRule.isEnabled() ? rowPosition : 3;
        return super.getColorForValue(r, rowPosition);
    }

    @Override
    public void onFlagChanged(Flag flag) {
        filter = flag;
    }

    /**
     * How the field values are joined into one cell string; fromRules picks exactly one mode per
     * column.
     */
    private enum CombineMode {
        /**
         * Separate columns with single space.
         */
        COMBINE_SPACE(" "),

        /**
         * Separate columns with X.
         */
        COMBINE_X("X"),

        /**
         * Separate columns with /.
         */
        COMBINE_SLASH("/"),

        /**
         * Display content of the columns without separating them.
         */
        NONE(null),

        /**
         * Only the first field's value becomes the composite text, because the other fields are
         * shown in their own stacked views.
         */
        COMBINE_ROWS(null) {
            @Override
            void appendCell(StringBuilder table, String value, int index) {
                boolean firstCell = index == 0;
                if (firstCell && LogUtils.isNotEmptyText(value)) {
                    table.append(value);
                }
            }
        };

        private final String text;

        String getText() {
            return text;
        }

        CombineMode(String text) {
            this.text = text;
        }

        /**
         * Empty values are skipped completely and a separator goes only between two written
         * values, e.g. COMBINE_X with "10", "", "20" gives "10X20". NONE has a null separator and
         * simply concatenates.
         */
        void appendCell(StringBuilder table, String value, int index) {
            if (LogUtils.isNotEmptyText(value)) {
                String separator = getText();
                if (table.length() > 0 && LogUtils.isNotEmptyText(separator)) {
                    table.append(separator);
                }
                table.append(value);
            }
        }

        /**
         * Precedence is COMBINE_X, then COMBINE_SLASH, then COMBINE, then COMBINE_ROWS. For
         * example a column listing both COMBINE and COMBINE_ROWS gets COMBINE_SPACE and no stacked
         * views.
         */
        private static CombineMode fromRules(List<DisplayRule> rules) {
            CombineMode mode = CombineMode.NONE;
            if (rules.contains(DisplayRule.COMBINE_X)) {
                mode = CombineMode.COMBINE_X;
            } else if (rules.contains(DisplayRule.COMBINE_SLASH)) {
                mode = CombineMode.COMBINE_SLASH;
            } else if (rules.contains(DisplayRule.COMBINE)) {
                mode = CombineMode.COMBINE_SPACE;
            } else if (rules.contains(DisplayRule.COMBINE_ROWS)) {
                mode = CombineMode.COMBINE_ROWS;
            }
            return mode;
        }
    }

    @Override
    public void setColorProvider(OptionChainColors colorProvider) {
        this.colorProvider = colorProvider;
    }

    @Override
    public void setColorResolver(AttrColorResolver colorResolver) {
        this.colorResolver = colorResolver;
    }

    /**
     * The colour of plain text in the cell.
     */
    protected int getDefaultColor() {
        return getDefaultTextColor();
    }

    /**
     * The colour of a value that is neither positive nor negative: the theme's primary text as the
     * option chain resolves it, or the default colour.
     */
    protected int getNeutralColor() {
        return colorResolver != null ? colorResolver.getColor(AppResources.AttrRes.primary_text) : getDefaultColor();
    }

    /**
     * The row last bound to the cell.
     */
    protected Row getBoundRow() {
        return getRow();
    }

    /**
     * The row as a source of text colours and decimals, or null.
     */
    protected TextColorProvider getTextColorProvider(Row r) {
        return toAtRow(r);
    }

    /**
     * Background of the whole cell (the in-the-money colour, or transparent).
     */
    protected void setCellBackground(int color) {
        setBackground(color);
    }

    /**
     * Static, so it is shared by every instance through formatTime.
     */
    private static final Calendar calendar = Calendar.getInstance();

    /**
     * Holds whether one display rule applies to the column and which field it applies to.
     */
    private static class ColumnRule {
        private final boolean enabled;
        private final FieldDescriptor column;

        boolean matches(FieldDescriptor field) {
            return field == null ? enabled : LogUtils.equalsIgnoreEmpty(field.getId(), column.getId()) && enabled;
        }

        boolean isEnabled() {
            return enabled;
        }

        FieldDescriptor getColumn() {
            return column;
        }

        /**
         * The field defaults to the first one, or null when there are no fields. The rule starts
         * enabled if the column-level list contains it, and the first field whose own rules
         * contain it becomes the rule's field and enables it. Example: no column-level PRICE_TICK,
         * but the second field carries it, so the rule is enabled with the second field.
         */
        ColumnRule(DisplayRule rule, List<DisplayRule> rules, List<FieldDescriptor> fields) {
            FieldDescriptor column = fields.size() > 0 ? fields.get(0) : null;
            // An empty column-level rule list leaves the rule disabled unless some field carries
            // it.
            boolean enabled =  !LogUtils.isEmptyList(rules) && rules.contains(rule);

            for (FieldDescriptor field: fields) {
                if (field.getDisplayRules().contains(rule)) {
                    column = field;
                    enabled = true;
                    break;
                }
            }
            this.enabled = enabled;
            this.column = column;
        }
    }
}
