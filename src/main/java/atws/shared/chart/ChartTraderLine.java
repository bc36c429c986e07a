/*
 * Models one horizontal line on the chart trader overlay: a price or order line, an alert, a new
 * line, or an averaged group of orders, with its price, side, description and interaction flags.
 * It is filled from an order report by syncWithOrder or from an alert by syncWithData. On each
 * frame, updateHitBounds and paint map the price to a pixel row through the series scaler and the
 * model's price scale. Touch handling drives onDrag, finishDrag and cancelDrag, which turn a pixel
 * offset into a rounded price. A finished drag is kept in changedPrice, which getPrice prefers
 * until reset; colors and the price arrow come from the line's ChartLineType.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewConfiguration;

import app.LogUtils;
import app.order.OrderReport;
import app.order.OrderType;
import alerts.AlertItem;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import chart.ChartSettings;
import chart.Scaler;
import chart.SeriesLayout;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import pricing.OrderSide;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Chart trader line.
 * 1) Price text is drawn in an arrow label on the line right side.
 * 2) Description or order type is drawn in a box on the line left side.
 */
public class ChartTraderLine {

    private static final int leftGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_trader_left_gap);

    private static final int markerTextRightGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_trader_marker_text_right_gap);
    private static final int markerTextLeftGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_trader_marker_text_left_gap);

    /**
     * Half of the platform's scaled touch slop; a drag starts only once the offset reaches it, and
     * finishDrag ignores final moves within it.
     */
    private static final int touchSlop = ViewConfiguration.get(ComponentLocator.getAppSettings().getApplication().getApplicationContext()).getScaledTouchSlop() / 2;

    /**
     * Stroke widths: primary for a locked price line, secondary for the others, and focused for
     * the translucent band behind a focused line.
     */
    private static final int primaryLineHeight = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_trader_primary_line_height);
    private static final int secondaryLineHeight = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_trader_secondary_line_height);
    private static final int focusedLineHeight = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_trader_focused_line_height);


    /**
     * Stays at Double.MAX_VALUE until one of the sync or set methods supplies a price.
     */
    private double price = Double.MAX_VALUE;
    private String priceText;
    private String orderTypeText;
    /**
     * Price chosen by a finished drag; when non-null, getPrice returns it instead of price, and
     * reset clears it.
     */
    private Double changedPrice;
    private OrderSide side;
    private final ChartLineType type;
    private ChartPriceType priceType;
    private String description;
    private final Long orderId;
    /**
     * Current drag displacement in pixels; while it is non-zero, paint draws the line and its
     * price at the dragged position.
     */
    private float dragOffset;
    private boolean focused;
    private boolean touched;
    private boolean dragging;
    private boolean faded;
    private boolean locked;
    private boolean moveable = true;
    private boolean touchable = true;
    private boolean disabled;

    // cached paint parameters
    private float maxLabelWidth;

    /**
     * Touch area set by updateHitBounds; it is an empty rectangle when the line has no
     * description, so containsPoint is then false.
     */
    private RectF hitBounds = new RectF();

    /**
     * Scratch rectangles reused by the label drawers for text measurement.
     */
    private Rect labelBounds = new Rect();
    private Rect textBounds = new Rect();
    private OrderReport order;


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ChartTraderLine{");
        sb.append(" type=").append(type);
        sb.append(", orderId=").append(orderId);
        sb.append(", price=").append(price);
        sb.append(changedPrice != null ? ", changedPrice=" + changedPrice : "");
        sb.append(focused ? ", focused" : "");
        sb.append(touched ? ", touched" : "");
        sb.append(faded ? ", faded" : "");
        sb.append(moveable ? ", moveable" : "");
        sb.append(touchable ? ", touchable" : "");
        sb.append(", description='").append(description).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public ChartLineType getType() {
        return type;
    }

    public ChartPriceType getPriceType() {
        return priceType;
    }

    public Long getOrderId() {
        return orderId;
    }

    public OrderSide getSide() {
        return side;
    }

    public String getDescription() {
        return description;
    }

    public Double getChangedPrice() {
        return changedPrice;
    }

    public RectF getHitBounds() {
        return hitBounds;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isTouched() {
        return touched;
    }

    public boolean isFaded() {
        return faded;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isMoveable() {
        return moveable;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public OrderReport getOrder() {
        return order;
    }

    public void setFaded(boolean faded) {
        this.faded = faded;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSide(OrderSide side) {
        this.side = side;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMoveable(boolean moveable) {
        this.moveable = moveable;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setFocused(boolean focused) {
        if (this.focused != focused) {
            this.focused = focused;
        }
    }
    /**
     * Also replaces the description with the price type's label, so a later setDescription
     * overrides it.
     */
    public void setPriceType(ChartPriceType priceType) {
        this.description = priceType.getLabel();
        this.priceType = priceType;
    }


    ChartTraderLine(ChartLineType type, Long orderId) {
        super();
        this.type = type;
        this.orderId = orderId;
    }

    /**
     * Fills the line from an order report and returns true only when every step succeeds. The
     * token from getTradingPlatform must map to an OrderType the model supports, and the model
     * must give price types for it. getReason and getCapacity must be non-empty, and the formatter
     * must parse the getCapacity text. On false, side and orderTypeText, and possibly description
     * and priceText, may already be updated, but price and order keep their previous values.
     */
    boolean syncWithOrder(final OrderReport order, ChartPriceFormatter priceFormatter) {
        final boolean isDebug = ChartTraderModel.isDebug();
        if (isDebug) {
            LogUtils.logRecord("syncWithOrder: " + order);
        }
        String orderTypeToken = order.getTradingPlatform();
        OrderType orderType = OrderType.fromToken(orderTypeToken);
        if (isDebug) {
            LogUtils.logRecord(" orderType: " + orderTypeToken + "; orderTypeToken: " + orderType);
        }
        if (orderType != null) {
            boolean supportOrderType = ChartTraderModel.supportsOrderType(orderType);
            if (supportOrderType) {
                List<ChartPriceType> chartTraderLinePriceTypes = ChartTraderModel.getLinePriceTypes(orderType);
                if (isDebug) {
                    LogUtils.logRecord("   supportOrderType: " + supportOrderType + "; chartTraderLinePriceTypes: " + chartTraderLinePriceTypes);
                }
                if (chartTraderLinePriceTypes != null) {
                    // primaryPriceType is only logged here; the line's priceType field is not set
                    // by this method.
                    ChartPriceType primaryPriceType = chartTraderLinePriceTypes.get(0);
                    orderTypeText = orderType.getAlias();
                    side = OrderSide.fromCode(order.getSide());
                    String orderDescription = order.getReason();
                    String dominantPrice = order.getCapacity();
                    if (isDebug) {
                        LogUtils.logRecord("     primaryPriceType: " + primaryPriceType + "; dominantPrice: " + dominantPrice + "; m_side=" + side + "; description=" + orderDescription);
                    }
                    if (LogUtils.isNotEmpty(orderDescription) && LogUtils.isNotEmpty(dominantPrice)) {
                        description = orderDescription;
                        priceText = dominantPrice;
                        if (LogUtils.isNotEmpty(priceText)) {
                            Double priceValue = priceFormatter.parsePrice(priceText);
                            if (priceValue != null) {
                                price = priceValue;
                                if (isDebug) {
                                    LogUtils.logRecord("     price=" + price);
                                }
                                // The order is stored only on success, so getOrder stays null
                                // until a sync succeeds.
                                this.order = order;
                                return true;
                            }
                        }
                    }
                }
            } else if (isDebug) {
                LogUtils.logRecord("   not supportOrderType");
            }
        }
        return false;
    }

    /**
     * Takes the alert name as description and the first group of a matcher the caller has already
     * matched as the price text; a non-numeric group makes Double.parseDouble throw
     * NumberFormatException.
     */
    void syncWithData(AlertItem alertItem, Matcher chartLineMatcher) {
        description = alertItem.getAlertName();
        priceText = chartLineMatcher.group(1);
        price = Double.parseDouble(priceText);
    }

    /**
     * Sets the synced price and its formatted text together and leaves changedPrice untouched, so
     * a pending drag result still wins in getPrice.
     */
    void setPriceValue(double value, ChartPriceFormatter priceFormatter) {
        this.price = value;
        this.priceText = priceFormatter.formatPrice(price);
    }

    boolean containsPoint(float x, float y) {
        return hitBounds != null && hitBounds.contains(x, y);
    }

    public double getPrice() {
        return changedPrice == null ? price : changedPrice;
    }

    void onDrag(float dy, long factor, Scaler scaler, ChartPriceFormatter priceFormatterCallback) {
        computeDragPrice(dy, factor, scaler, "drag", priceFormatterCallback);
    }

    void finishDrag(float dy, long factor, Scaler scaler, ChartPriceFormatter priceFormatterCallback) {
        // A release within touchSlop of the last drag offset keeps that offset. With a slop of 8,
        // a last offset of 40 and a release at 45, the price is computed at 40.
        if (Math.abs(dragOffset - dy) > touchSlop) {
            dragOffset = dy;
        }
        Double chartLinePrice = computeDragPrice(dragOffset, factor, scaler, "finishDrag", priceFormatterCallback);
        // Null means the drag never passed the slop, so no price is committed and the drag state
        // is left as it is.
        if (chartLinePrice != null) {
            changedPrice = chartLinePrice;
            dragOffset = 0;
            dragging = false;
        }
    }

    /**
     * @param factor - is always Price Factor
     */
    void cancelDrag(long factor, Scaler scaler, ChartPriceFormatter priceFormatterCallback) {
        // Recomputing at offset 0 only resets dragOffset, so paint returns the line to its own
        // price; the result is dropped, and changedPrice and dragging are unchanged.
        if (dragging) {
            computeDragPrice(0, factor, scaler, "cancelDrag", priceFormatterCallback);
        }
    }

    /**
     * Until dragging starts, offsets below touchSlop return null; once started, every offset is
     * accepted, so moving back near the start still yields a price. The offset becomes a price
     * through pixelToPrice, is normalized by the formatter, and is clamped to 0 when negative
     * prices are not allowed.
     */
    private Double computeDragPrice(float dy, long factor, Scaler scaler, String logKey, ChartPriceFormatter priceFormatter) {
        if (!dragging) {
            if (Math.abs(dy) < touchSlop) {
                return null;
            }
            dragging = true;
        }
        dragOffset = dy;
        double dragPrice = pixelToPrice(dy, factor, scaler);
        double roundedPrice = priceFormatter.normalizePrice(dragPrice);
        if (roundedPrice < 0 && !priceFormatter.isNegativeAllowed()) {
            roundedPrice = 0;
        }
        if (ChartTraderModel.isDebug()) {
            String priceText = priceFormatter.formatPrice(roundedPrice);
            LogUtils.logRecord(logKey + ": dy=" + dy + "; getPriceOrChanged=" + getPrice() + "; dragPrice=" + dragPrice + "; dragPriceRounded=" + roundedPrice + "; formatted=" + priceText);
        }
        return roundedPrice;
    }

    /**
     * @param factor - is always Price factor
     */
    private double pixelToPrice(float y, long factor, Scaler scaler) {
        // The price is scaled to the scaler's long units, moved by y pixels and scaled back. Price
        // 12.5 with factor 100 maps 1250 to a pixel, and if the shifted pixel reads back as 1230,
        // the result is 12.3.
        final float pixel = scaler.toPixel(Math.round(getPrice() * factor)) + y;
        final long value = scaler.toValue(pixel);
        return (double) value / factor;
    }

    /**
     * Sync {@link #hitBounds} with current data
     */
    public void updateHitBounds(ChartSettings area, SeriesLayout layout, float lineHeight, ChartTraderModel chartTraderModel) {
        // Lines without a description are not painted either, so they get no hit area.
        if (getDescription() != null) {
            // Uses getPrice, so the hit area follows a committed changedPrice but not an
            // in-progress drag offset.
            long value = Math.round(getPrice() * chartTraderModel.getScale());
            int y = layout.getActiveScaler().toPixel(value);
            final int l = layout.getX();
            // Spans from the series left edge to the full chart width, so it also covers the price
            // arrow area.
            final int r = area.getWidth();
            float height = lineHeight * 1.8f; // hit area is a bit bigger than trader line
            float top = y - height / 2;
            float bottom = y + height / 2;
            hitBounds.set(l, top, r, bottom);
        } else {
            hitBounds.set(0, 0, 0, 0);
        }
    }

    /**
     * Paints the line with its price label and its description label.
     */
    public void paint(Canvas canvas,
                      Paint labelTextPaint,
                      Paint labelFillPaint,
                      ChartSettings chartArea,
                      SeriesLayout seriesLayout,
                      float lineHeight,
                      ChartColorScheme style,
                      ChartTraderModel chartTraderModel) {

        String label = getDescription();
        if (label == null) {
            return;
        }

        // Touched, focused or dragged lines show the order type alias instead of the description,
        // and order lines then show their price arrow.
        final boolean showOrderType = touched || focused || dragging;

        if (showOrderType && LogUtils.isNotEmpty(orderTypeText)) {
            label = orderTypeText;
        }

        double priceOrChanged = getPrice();
        long factor = chartTraderModel.getScale();

        double value = factor * priceOrChanged;
        long round = Math.round(value);
        final Scaler scaler = seriesLayout.getActiveScaler();
        // Same price-to-pixel mapping as updateHitBounds, so the drawn line and its hit area share
        // one row.
        int lineY = scaler.toPixel(round);

        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord(" ChartTraderLine.paint() PriceOrChanged=" + priceOrChanged + "; factor=" + factor + "; value=" + value + "; round=" + round + "; lineY=" + lineY + "; " + this);
        }
        // Disabled lines are drawn gray whatever their type; the label text still uses the type's
        // background color.
        int lineColor = disabled ? Color.GRAY : type.colorFor(style, this);
        int labelBackgroundColor = type.backgroundColorFor(style);

        final int left = seriesLayout.getX();
        final int lineRight = seriesLayout.getRight();
        final int labelRight = chartArea.getWidth();

        final float labelHeight = lineHeight * 1.8f;    // for right side price arrow
        final float textHeight = lineHeight * 1.5f;     // for left side description box

        // While dragging, both the line row and the shown price follow the offset, read back from
        // the scaler without normalizing, whereas the committed price is normalized in
        // computeDragPrice.
        if (dragOffset != 0) {
            float dy = dragOffset;
            // price shown for the dragged line position
            float draggedLineY = lineY + dy;
            long draggedValue = scaler.toValue(draggedLineY);
            priceOrChanged = (double) draggedValue / factor;
            if (ChartTraderModel.isDebug()) {
                LogUtils.logRecord("  dy=" + dy + "; draggedLineY=" + draggedLineY + "; draggedValue=" + draggedValue + "; dragPrice=" + priceOrChanged);
            }
            lineY = (int) draggedLineY;
        }

        String priceStr = chartTraderModel.formatPrice(priceOrChanged);

        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord("   priceStr=" + priceStr + "; " + this);
        }

        // Baseline placed half a line height below the line and raised by half the font descent;
        // both labels use it.
        float verticalCenteringForText = (float) lineY + lineHeight / 2 - labelTextPaint.getFontMetrics().descent / 2;

        if (isFaded()) {
            int fadeOut = style.getTraderFadeOut();
            // The filter is set on the shared text paint, which also strokes the line and fills
            // the labels when the line is not touched or focused. It is cleared at the end of
            // paint so other lines are not faded.
            labelTextPaint.setColorFilter(new PorterDuffColorFilter(fadeOut, PorterDuff.Mode.SRC_OVER));
        }

        // Only the price type's line runs into the label area at the chart's right edge; the
        // others stop at the series right edge.
        drawPriceLine(canvas, labelTextPaint, left, type == ChartLineType.price ? labelRight : lineRight, lineY, lineColor);

        if (type.drawsLabel(showOrderType)) {
            drawArrowLabel(canvas, labelTextPaint, labelFillPaint,
                    priceStr,
                    lineY,
                    labelHeight,
                    labelBackgroundColor,
                    lineColor,
                    verticalCenteringForText,
                    labelRight,
                    lineRight
            );
        }

        // Drawn after the line and arrow, so the box sits on top of them.
        drawBoxLabel(canvas, labelTextPaint, labelFillPaint,
                label,
                lineY,
                verticalCenteringForText,
                textHeight,
                labelBackgroundColor,
                lineColor
        );


        labelTextPaint.setColorFilter(null);
    }


    /**
     * Draw box for order type text
     */
    private void drawBoxLabel(final Canvas canvas,
                              Paint labelTextPaint,
                              Paint labelFillPaint,
                              String label,
                              int lineY,
                              float verticalCenteringForText,
                              float labelHeight,
                              int labelBackgroundColor,
                              int lineColor) {
        // Half the height serves as both corner radius and text inset; the box is the text width
        // plus one height wide, leaving that inset on both sides.
        final float aroundTextGap = labelHeight / 2;
        float left = leftGap;

        labelTextPaint.getTextBounds(label, 0, label.length(), textBounds);
        float boxWidth = textBounds.width() + labelHeight;
        // When the line is neither touched nor focused, the fill is drawn with the text paint
        // instead of the passed fill paint.
        if (!touched && !focused) {
            labelFillPaint = labelTextPaint;
        }
        RectF rectF = new RectF(left, lineY - aroundTextGap, left + boxWidth, lineY + aroundTextGap);
        labelFillPaint.setColor(lineColor);
        canvas.drawRoundRect(rectF, aroundTextGap, aroundTextGap, labelFillPaint);
        labelTextPaint.setColor(labelBackgroundColor);
        canvas.drawText(label, left + aroundTextGap, verticalCenteringForText, labelTextPaint);
    }


    /**
     * Draw arrow for price text
     */
    private void drawArrowLabel(final Canvas canvas,
                                Paint labelTextPaint,
                                Paint labelFillPaint,
                                String priceStr,
                                int lineY,
                                float labelHeight,
                                int labelBackgroundColor,
                                int lineColor,
                                float verticalCenteringForText,
                                final int labelRight,
                                int right) {
        float aroundGap = labelHeight / 2;

        labelTextPaint.getTextBounds(priceStr, 0, priceStr.length(), labelBounds);
        float priceStrWidth = labelBounds.width();
        // The cached width only grows, so the arrow keeps its size when the price text gets
        // shorter.
        maxLabelWidth = Math.max(maxLabelWidth, priceStrWidth);

        // Layout runs from the right: the text starts at borderX, the arrow body begins
        // markerTextLeftGap further left, and its point lies indent beyond that.
        float borderX = labelRight - maxLabelWidth - markerTextRightGap;
        float priceBorderX = borderX - markerTextLeftGap;
        float indent = aroundGap / 2;
        float leftCornerExtremeX = priceBorderX - indent;
        float shift = leftCornerExtremeX - right;
        // Take labelRight 1000, maxLabelWidth 80, right gap 10, left gap 6 and labelHeight 36:
        // borderX is 910, priceBorderX 904 and the point 895. With the line ending at 880, shift
        // 15 moves these to 902.5, 889 and 880.
        if (shift > 0) {
            leftCornerExtremeX -= shift; // shift left side of arrow trapezoid to under the line end
            priceBorderX -= shift;       // shift right side of arrow trapezoid by same offset
            borderX -= shift / 2;        // shift to center of adjusted trapezoid area
        }
        float top = lineY - aroundGap;
        float bottom = lineY + aroundGap;
        final float upperY = lineY - indent;
        final float lowerY = lineY + indent;

        // The path traces the arrow point, a short slope up to the body, the rectangle out to
        // labelRight, and back down to the point.
        Path path = new Path();
        path.moveTo(leftCornerExtremeX, lineY);
        path.lineTo(priceBorderX, upperY);
        path.lineTo(priceBorderX, top);
        path.lineTo(labelRight, top);
        path.lineTo(labelRight, bottom);
        path.lineTo(priceBorderX, bottom);
        path.lineTo(priceBorderX, lowerY);
        path.lineTo(leftCornerExtremeX, lineY);
        if (!touched && !focused) {
            labelFillPaint = labelTextPaint;
        }
        labelFillPaint.setColor(lineColor);
        canvas.drawPath(path, labelFillPaint);

        labelTextPaint.setColor(labelBackgroundColor);
        canvas.drawText(priceStr, borderX, verticalCenteringForText, labelTextPaint);
    }


    /**
     * Draws line and maybe focus border.
     */
    private void drawPriceLine(Canvas canvas, Paint labelTextPaint, int left, int right, int lineY, int lineColor) {
        // A focused line first gets a wide band at alpha 26 of 255 under it, then chevrons above
        // and below the middle unless a drag is under way.
        if (isFocused()) {
            labelTextPaint.setColor(ViewUtils.withAlpha(lineColor, 26));
            labelTextPaint.setStrokeWidth(focusedLineHeight);
            canvas.drawLine(left, lineY, right, lineY, labelTextPaint);

            labelTextPaint.setColor(lineColor);
            labelTextPaint.setStrokeWidth(secondaryLineHeight);

            if (!dragging && (touched || focused)) {
                int halfLineHeight = focusedLineHeight / 2;

                int middle = (left + right) / 2;
                int leftBorder = middle - halfLineHeight;
                int rightBorder = middle + halfLineHeight;

                drawChevrons(canvas, labelTextPaint, middle, leftBorder, rightBorder,
                        lineY,
                        halfLineHeight);
                drawChevrons(canvas, labelTextPaint, middle, leftBorder, rightBorder,
                        lineY,
                        -halfLineHeight);
            }
        }
        labelTextPaint.setColor(lineColor);
        // Only a locked price line uses the primary thickness.
        boolean isPrimary = type == ChartLineType.price && isLocked();
        labelTextPaint.setStrokeWidth(isPrimary ? primaryLineHeight : secondaryLineHeight);
        canvas.drawLine(left, lineY, right, lineY, labelTextPaint);
        // Stroke width goes back to 1 because the same paint then draws the labels.
        labelTextPaint.setStrokeWidth(1);
    }


    /**
     * Draws a pair of chevrons
     */
    private void drawChevrons(Canvas canvas, Paint labelTextPaint, int middle, int left, int right, int lineY, int halfLineHeight) {
        // The sign of halfLineHeight picks the side. With 10, the chevrons start 15 and 20 below
        // the line and point down; with -10, they start 15 and 20 above it and point up.
        int indent = halfLineHeight / 2;
        drawChevron(canvas, labelTextPaint, middle, left, right, lineY + halfLineHeight + indent, halfLineHeight);
        drawChevron(canvas, labelTextPaint, middle, left, right, lineY + halfLineHeight + halfLineHeight, halfLineHeight);
    }


    /**
     * Draws a chevron.
     */
    private void drawChevron(Canvas canvas, Paint labelTextPaint, int middle, int left, int right, int y, int halfLineHeight) {
        // Draws a V from left to middle and back to right, its tip halfLineHeight away from y.
        int lastY = y + halfLineHeight;
        canvas.drawLine(left, y, middle, lastY, labelTextPaint);
        canvas.drawLine(middle, lastY, right, y, labelTextPaint);
    }


    /**
     * Clears touch, focus and drag state and any committed drag price; side, description, price,
     * fade, lock and the other flags stay as they are.
     */
    public void reset() {
        setFocused(false);
        touched = false;
        dragOffset = 0;
        dragging = false;
        changedPrice = null;
    }

    ////////////////////  ChartTraderLine Group   /////////////


    public static class ChartTraderGroupLine extends ChartTraderLine {

        /**
         * The member lines; ChartLineSelector lists them by description and reports the one
         * picked.
         */
        private final List<ChartTraderLine> lines;

        public List<ChartTraderLine> getLines() {
            return lines;
        }

        /**
         * Builds the group at the average price of its members: 10.0 and 12.0 give 11.0, and an
         * empty list gives 0/0, which is NaN. The group cannot be dragged, and its description is
         * the N_ORDERS text with the member count, in upper case.
         */
        ChartTraderGroupLine(List<ChartTraderLine> lines, long orderId) {
            super(ChartLineType.orders_group, orderId);
            setMoveable(false);
            this.lines = lines;
            double sum = 0;
            int count = 0;
            for (ChartTraderLine line : lines) {
                sum += line.getPrice();
                count++;
            }
            final double groupPrice = sum / count; // average price of the grouped lines
            setPrice(groupPrice);
            final String nOrdersDescription = String.format(ResourceLookup.getString(AppResources.StringRes.N_ORDERS), lines.size()).toUpperCase();
            setDescription(nOrdersDescription);
        }
    }

}
