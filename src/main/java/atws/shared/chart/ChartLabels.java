/*
 * Lays out a row of bar-size labels followed by a gear icon, draws them unless only measuring, and
 * reports the row's bottom and right edges to the ChartLabel listener. The label and gear
 * rectangles are kept between calls, so hitTest can map a touch to a label string or to "GEAR"
 * only after draw has run at least once. With no labels, one slot shows the current period alone
 * and no gear is drawn.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import chart.ChartLabel;

public class ChartLabels {
    private static final Drawable configIcon = ResourceLookup.getDrawable(AppResources.DrawableRes.config);
    private final int fontSize;

    private static int labelGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_label_gap);
    private static int labelSpacing = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_label_spacing);
    /**
     * Padding on each side of a label's text: a gap of 4 and spacing of 2 give 6 pixels.
     */
    private static final int labelSpan = labelGap + labelSpacing;

    private final ChartLabel listener;
    private final Paint paint = new Paint();
    
    private ArrayList<Rect> labelRects;
    private Rect highlightRect = new Rect();
    private Rect gearRect = new Rect();

    public ChartLabels(ChartLabel listener) {
        this.fontSize = (int) ResourceLookup.getDimension(AppResources.DimenRes.chart_font_size);
        this.listener = listener;
        BarChartRenderer.configureTextPaint(paint, fontSize);
    }

    public void draw(Canvas canvas, ChartColorScheme style, int x, int y, boolean measureOnly) {
        // A y of -1 places the row half a line spacing from the top.
        if (y == -1) {
            y = (int) (paint.getFontSpacing() / 2);
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        String currentPeriod = StudyChartHelper.translatePeriod(listener.getPeriod());
        List<String> labels = listener.getLabels();
        int locationCount = (labels == null || labels.isEmpty()) ? 1 : labels.size();

        if (labelRects == null) {
            labelRects = new ArrayList<Rect>(locationCount);
        }

        // Rectangles are rebuilt only when the slot count changes; otherwise drawLabel overwrites
        // them in place.
        if (labelRects.size() != locationCount) {
            labelRects.clear();
            for (int i = 0; i < locationCount; i++) {
                labelRects.add(new Rect());
            }
        }

        int rectY = (int) paint.getFontSpacing();
        int fontDescent = paint.getFontMetricsInt().descent;

        if (labels != null && !labels.isEmpty()) {
            for (int i = 0; i < locationCount; i++) {
                String labelText = StudyChartHelper.translatePeriod(labels.get(i));
                Rect r = labelRects.get(i);
                drawLabel(canvas, style, r, x, y, labelText, currentPeriod, measureOnly, rectY, fontDescent);
                x += r.width();
            }

            // draw GEAR icon
            Rect r0 = labelRects.get(0);
            // The gear is a square as tall as the first label, placed labelSpacing past the last
            // label and aligned to its top.
            int s = r0.height();
            int ry = r0.top;

            x += labelSpacing;
            int bottom = ry + s;
            gearRect.set(x, ry, x + s, bottom);
            if (!measureOnly) {
                configIcon.setBounds(gearRect);
                configIcon.draw(canvas);
            }
            // After the icon is drawn, its rectangle is grown by one and a half labelSpacing on
            // each side as a touch area, so a spacing of 4 gives 6 pixels. The labels grow
            // vertically by the same amount, so both share one touch height.
            gearRect.inset(-labelSpacing - labelSpacing / 2, -labelSpacing - labelSpacing / 2);
            int padding = (gearRect.height() - s) / 2;
            for (int i = 0; i < locationCount; i++) {
                labelRects.get(i).inset(0, -padding);
            }
            // The reported bottom uses the label's unpadded height, not the widened touch areas.
            listener.setLabelBottom(bottom + 1);
            listener.setLabelRight(gearRect.right + 1);
        } else {
            Rect r = labelRects.get(0);
            drawLabel(canvas, style, r, x, y, currentPeriod, null, measureOnly, rectY, fontDescent);
            // This bottom leaves out the lower padding: with y 0, line spacing 20 and span 6, the
            // rect ends at 32 and 27 is reported.
            listener.setLabelBottom(r.bottom - labelSpan + 1);
            listener.setLabelRight(r.right + 1);
        }
    }

    private float measureLabel(String labelText) {
        return paint.measureText(labelText);
    }

    private Rect drawLabel(Canvas canvas, ChartColorScheme style, Rect r, int x, int y, String labelText, String currentPeriod, boolean measureOnly, int rectY, int fontDescent) {
        final Rect result;
        // Empty text leaves the rectangle untouched, and draw ignores the returned value.
        if (!LogUtils.isNotEmpty(labelText)) {
            result = null;
        } else {
            int textWidth = (int) measureLabel(labelText);
            // Text 40 wide, a span of 6 and a line spacing of 20 give a 52 by 32 rectangle whose
            // top left is x, y.
            r.set(x, y, x + labelSpan * 2 + textWidth, y + rectY + labelSpan * 2);
            if (!measureOnly) {
                boolean isSelected = LogUtils.isSameText(labelText, currentPeriod);
                // The box is inset by labelSpacing so adjacent boxes keep a gap, and selected
                // labels swap fill and text colors with unselected ones.
                if (!style.isShowGrid() || isSelected) {
                    this.highlightRect.set(r);
                    this.highlightRect.inset(labelSpacing, labelSpacing);
                    paint.setColor(isSelected ? style.getLabelSecondaryAlt() : style.getSelectionColor());
                    canvas.drawRect(this.highlightRect, paint);
                }

                paint.setColor(isSelected ? style.getSelectionColor() : style.getLabelSecondaryAlt());

                // The baseline is the top plus one span plus a line, minus the descent, so
                // descenders end at the bottom of the text line.
                canvas.drawText(labelText, x + labelSpan, y + labelSpan + rectY - fontDescent, paint);
            }
            result = r;
        }
        return result;
    }

    // if layout is being shown, test touch against the rectangles, else return null
    public String hitTest(MotionEvent event, PointF chartCorner) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (labelRects != null) {
            int size = labelRects.size();
            for (int i = 0; i < size; i++) {
                Rect r = labelRects.get(i);
                // Only the first rectangle holding the touch counts, and a given chartCorner must
                // lie in that same rectangle. The single slot used without labels has no list
                // entry, so it yields nothing.
                boolean contains = r.contains(x, y);
                if (contains) {
                    if (chartCorner != null) {
                        contains = r.contains((int)chartCorner.x, (int)chartCorner.y);
                    }
                    if (contains) {
                        List<String> labels = listener.getLabels();
                        if (labels != null && i < labels.size()) {
                            return labels.get(i);
                        }
                    }
                    break;
                }
            }

            // When no label returned, the widened gear area is tested under the same chartCorner
            // rule.
            boolean ok = gearRect.contains(x, y);
            if (ok) {
                if (chartCorner != null) {
                    ok = gearRect.contains((int)chartCorner.x, (int) chartCorner.y);
                }
                if (ok) {
                    return "GEAR";
                }
            }
        }
        return null;
    }
}
