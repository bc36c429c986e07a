/*
 * Paints chart-trader lines (orders and other price lines) over a price chart and fits the price
 * axis to them. paint refreshes each line's hit bounds, merges order lines whose bounds overlap
 * into group lines, and draws orders, then other lines, then the focused line on top. It stores
 * the drawn list in the model, and the next paint reads that list back to carry the touched state
 * of groups over. adjustYScaler widens the layout's active scaler so line prices fit, and paint
 * hands the layout's scaler to the model. Touch handling and selection queries go to the shared
 * model.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.LogUtils;
import atws.shared.util.ViewUtils;
import chart.BarRenderer;
import chart.ChartSettings;
import chart.Scaler;
import chart.SeriesLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ChartTraderPainter {

    private final Paint fillPaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final ChartTraderModel chart;

    ChartTraderPainter(final ChartTraderModel chart) {
        this.chart = chart;

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Blur radius 5, offset 2 right and 2 down, in black at alpha 128 of 255; both paints are
        // handed to every line's paint call.
        shadowPaint.setShadowLayer(5.0f, 2.0f, 2.0f, ViewUtils.colorWithAlpha(Color.BLACK, 128));
    }

    /**
     * Does nothing when the model has no lines. Drawing is clipped to the plot: horizontally from
     * the layout's x to the full chart width, vertically from the layout's top down to its y.
     */
    public void paint(final Canvas canvas, final ChartSettings chartSettings, final SeriesLayout layout, final float textSize, final ChartColorScheme chartStyle) {
        List<ChartTraderLine> lines = chart.getLines();
        int linesCount = lines.size();
        if (linesCount == 0) {
            return;
        }
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord("ChartTraderPainter.paint() " + "lines.num=" + linesCount);
        }
        fillPaint.setTextSize(textSize);

        int leftX = layout.getX();
        int rightX = chartSettings.getWidth();
        int bottomY = layout.getY();
        int topY = layout.getTop();

        // The save is undone in the finally block, so the clip does not reach later drawing even
        // if a line's paint throws.
        canvas.save();
        try {
            canvas.clipRect(leftX, topY, rightX, bottomY);

            // Only the last focused line met is kept; it is left out of both lists so it can be
            // drawn last, above the rest.
            ChartTraderLine focusedLine = null;

            List<ChartTraderLine> orderLines = new ArrayList<ChartTraderLine>();
            List<ChartTraderLine> otherLines = new ArrayList<ChartTraderLine>();

            for (ChartTraderLine line : lines) {
                // update hit bounds, used below for order grouping
                line.updateHitBounds(chartSettings, layout, textSize, chart);

                if (line.isFocused()) {
                    focusedLine = line;
                    continue;
                }

                if (line.getType() == ChartLineType.order) {
                    orderLines.add(line);
                } else {
                    otherLines.add(line);
                }
            }


            // Grouping needs at least two order lines; the list the model kept from the previous
            // paint is passed so group touch state can survive re-grouping.
            if (orderLines.size() > 1) {
                List<ChartTraderLine> origFilteredLines = chart.getFilteredLines();
                orderLines = groupOverlapping(orderLines, origFilteredLines);
            }


            // Later entries draw over earlier ones: grouped orders first, then other lines, then
            // the focused line.
            List<ChartTraderLine> toPaint = new ArrayList<ChartTraderLine>();
            toPaint.addAll(orderLines);
            toPaint.addAll(otherLines);

            if (focusedLine != null) {
                toPaint.add(focusedLine);
            }

            for (ChartTraderLine line : toPaint) {
                line.paint(canvas, fillPaint, shadowPaint, chartSettings, layout, textSize, chartStyle, chart);
            }

            // The drawn list, group lines included, becomes the model's filtered list and is read
            // back by the next paint as the previous groups.
            chart.setFilteredLines(toPaint);
        } finally {
            canvas.restore();
        }
        // Read after restore, so it is the layout's current scaler, which adjustYScaler may have
        // replaced.
        Scaler yScaler = layout.getActiveScaler();
        chart.setYScaler(yScaler);
    }
    
    /**
     * Returns the order lines with runs of overlapping hit bounds merged. Lines are walked from
     * highest to lowest price; one that meets the current group's bounds joins it and the bounds
     * are re-centered, and one that does not closes the group and starts a new one from its own
     * bounds.
     */
    private List<ChartTraderLine> groupOverlapping(final List<ChartTraderLine> toGroup, final List<ChartTraderLine> origFilteredLines) {
        // Descending price: second is compared with first.
        Collections.sort(toGroup, new Comparator() {
            @Override public int compare(Object object1, Object object2) {
                return compareByPrice((ChartTraderLine)object1, (ChartTraderLine)object2);
            }
            public int compareByPrice(final ChartTraderLine first, final ChartTraderLine second) {
                return Double.compare(second.getPrice(), first.getPrice());
            }
        });

        ArrayList<ChartTraderLine> rv = new ArrayList<ChartTraderLine>();

        List<ChartTraderLine> groupLines = new ArrayList<ChartTraderLine>();
        RectF groupBounds = new RectF();

        for (ChartTraderLine line : toGroup) {
            RectF lineBounds = line.getHitBounds();

            // groupBounds starts as an empty rectangle at the origin, so the first line normally
            // opens a fresh group, and the empty group closed at that point is ignored by
            // addGroup.
            if (lineBounds.intersect(groupBounds)) {  // overlap detected - add to current group and re-center
                groupLines.add(line);

                centerGroup(groupLines, groupBounds);

            } else { //  overlap not detected - close group

                addGroup(rv, groupLines, groupBounds, origFilteredLines);

                groupLines = new ArrayList<ChartTraderLine>();
                groupLines.add(line);

                // set copies the values, so later re-centering moves the group's bounds and not
                // the line's own.
                groupBounds.set(lineBounds);
            }
        }

        // Closes the final group, which the loop never closes.
        addGroup(rv, groupLines, groupBounds, origFilteredLines);

        return rv;
    }

    /**
     * Appends either the single line itself or a group line wrapping two or more lines, with the
     * group's bounds as its hit bounds and touchable and faded taken from the first,
     * highest-priced member.
     */
    private void addGroup(final List<ChartTraderLine> outputList, final List<ChartTraderLine> groupLines, final RectF groupBounds, final List<ChartTraderLine> origFilteredLines) {
        if (groupLines.isEmpty()) {
            return;
        }
        ChartTraderLine firstLine = groupLines.get(0);
        if (groupLines.size() > 1) {
            // Negative id from the output position: a group added to an empty output gets -1, one
            // added after two entries gets -3. The same layout therefore yields the same ids on
            // the next paint, which the matching below relies on.
            final long groupId = -(outputList.size() + 1);

            ChartTraderLine.ChartTraderGroupLine chartTraderGroupLine = new ChartTraderLine.ChartTraderGroupLine(groupLines, groupId);
            chartTraderGroupLine.getHitBounds().set(groupBounds);
            chartTraderGroupLine.setTouchable(firstLine.isTouchable());
            chartTraderGroupLine.setFaded(firstLine.isFaded());

            outputList.add(chartTraderGroupLine);

            // Touched state is copied from a previous group line with the same id only if it held
            // the same number of lines; otherwise the new group line keeps the touched state it
            // was built with.
            if (origFilteredLines != null) {
                for (ChartTraderLine line : origFilteredLines) {
                    if (line.getType() == ChartLineType.orders_group && (line instanceof ChartTraderLine.ChartTraderGroupLine)) {
                        Long id = line.getOrderId();
                        if ((id != null) && (id.longValue() == groupId)) {
                            ChartTraderLine.ChartTraderGroupLine originalLine = (ChartTraderLine.ChartTraderGroupLine)line;

                            List<ChartTraderLine> prevGroupLines = originalLine.getLines();
                            if (groupLines.size() == prevGroupLines.size()) {
                                boolean touched = originalLine.isTouched();

                                chartTraderGroupLine.setTouched(touched);
                                if (ChartTraderModel.isDebug()) {
                                    LogUtils.logRecord("     copy touched state=" + touched + " to line " + chartTraderGroupLine);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            outputList.add(firstLine);
        }
    }

    /**
     * Moves the group bounds vertically so their center sits at the mean center of the members'
     * hit bounds, keeping their size. For member centers 100 and 120 and group bounds centered at
     * 100, the mean is 110 and the bounds shift down by 10. The group is never empty here, so num
     * is at least 1.
     */
    private void centerGroup(final List<ChartTraderLine> groupLines, final RectF groupBounds) {
        float y = 0f;
        int num = 0;
        for (ChartTraderLine line : groupLines) {
            RectF bounds = line.getHitBounds();
            y += bounds.centerY();
            num++;
        }
        y = y / num;

        float toDy = y - groupBounds.centerY();
        groupBounds.offset(0, toDy);
    }

    boolean onTouch(final MotionEvent event, final PointF localPoint) {
        return chart.onTouch(event, localPoint);
    }

    /**
     * True when a line is focused; with justSelected set, only when that line is not also touched.
     */
    boolean hasSelectedLine(final boolean justSelected) {        
        ChartTraderLine focused = chart.getFocusedLine();
        return (focused != null) && (!justSelected || !focused.isTouched());
    }
    
    /**
     * Widens the layout's active price scale so line prices fit inside the plot with a margin,
     * then recomputes the axis step. Leaves the layout as it is when there are no lines or every
     * counted price already fits.
     */
    public void adjustYScaler(final SeriesLayout layout, final float chartTextSize) {
        List<ChartTraderLine> lines = chart.getLines();
        int linesCount = lines.size();
        if (linesCount == 0) {
            return;
        }

        int topY = layout.getTop();
        int bottomY = layout.getY();

        boolean isDebug = ChartTraderModel.isDebug();
        if (isDebug) {
            LogUtils.logRecord("ChartTraderPainter.adjustYScaler() " + "lines.num=" + linesCount + "; topY=" + topY + "; bottomY=" + bottomY);
        }

        // The margin is 1.8 text heights split evenly: with text size 20 it is 36 pixels, 18 at
        // the top and 18 at the bottom.
        float gap = chartTextSize * 1.8f;
        float topGap = gap / 2;
        float bottomGap = gap / 2;

        long cScale = chart.getScale();
        Scaler yScaler = layout.getActiveScaler();
        // Pixel positions just inside the margins become scaled values, then prices after dividing
        // by the model scale; they bound what is already visible.
        long topValue = yScaler.toValue(topY + topGap);
        long bottomValue = yScaler.toValue(bottomY - bottomGap);

        double maxFitPrice = (double)topValue / cScale;
        double minFitPrice = (double)bottomValue / cScale;

        if (isDebug) {
            LogUtils.logRecord(" maxFitPrice=" + maxFitPrice + "; " + "minFitPrice=" + minFitPrice);
        }

        double maxPrice = maxFitPrice;
        double minPrice = minFitPrice;

        for (int idx = 0; idx < linesCount; idx++) {
            ChartTraderLine line = lines.get(idx);
            double price = line.getPrice();
            if (isDebug) {
                LogUtils.logRecord("  [" + idx + "]" + " getPriceOrChanged=" + price);
            }
            // A price of Double.MAX_VALUE is skipped and never stretches the range.
            if (price == Double.MAX_VALUE) {
                continue;
            }
            if (price > maxPrice) {
                maxPrice = price;
            }

            if (price < minPrice) {
                minPrice = price;
            }
        }

        if (isDebug) {
            LogUtils.logRecord(" maxPrice=" + maxPrice + "; minPrice=" + minPrice);
        }

        // Exact comparison holds because the bounds change only when a line price lies outside
        // them.
        if ((maxPrice == maxFitPrice) && (minPrice == minFitPrice)) {
            return;
        }

        if (isDebug) {
            LogUtils.logRecord("  yScaler need adjustment");
        }

        // The new scale maps the widened price range onto the pixels inside the margins, so the
        // extreme lines land just inside the gaps.
        long minValue = Math.round(minPrice * cScale);
        long maxValue = Math.round(maxPrice * cScale);
        // create the new Y scale
        Scaler newYScaler = new Scaler(minValue, maxValue, (long)(topY + topGap), (long)(bottomY - bottomGap), true);
        layout.setActiveScaler(newYScaler);
        // Calculate the Y segment for this new Y scale.
        long minY = newYScaler.toValue(topY);
        // Values at the full top and bottom edges, margins included, give the range the axis step
        // must cover.
        long maxY = newYScaler.toValue(bottomY);

        int rules = chart.getPriceRules().getPriceRule().getDenominator();
        // Fractional prices step by one part of the denominator; decimal rules have none, which
        // gives a step of 0 and avoids division by zero.
        long step = rules != 0 ? (cScale / rules) : 0;
        // With a scale of 100 and a denominator of 4 the step passed here is 25; niceStep also
        // weighs the plot height, this range and the text size.
        long ySegment = BarRenderer.niceStep(layout.getHeight(), minY, maxY, chartTextSize, step);
        long oldYSegment = layout.getStep();
        if (isDebug) {
            LogUtils.logRecord("   oldYSegment=" + oldYSegment + "; new ySegment=" + ySegment);
        }
        // The old segment is only logged; the new one always replaces it.
        layout.setStep(ySegment);
    }
}
