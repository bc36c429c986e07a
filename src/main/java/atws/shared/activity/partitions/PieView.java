package atws.shared.activity.partitions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.AppResources;
import atws.shared.chart.ChartStyle;
import atws.shared.lang.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * View used to show proportions of different categories in a form of pie-chart.
 */
public class PieView extends View {
    /**
     * Every draw reads this without a null check, so a model must be set before the view is first
     * drawn.
     */
    private PieData model;
    private Paint paint = new Paint();
    private RectF outerBounds = new RectF();
    private RectF innerBounds = new RectF();
    private Rect textBounds = new Rect();
    private int width;
    private int height;
    private float ringWidth;
    private Path slicePath = new Path();
    private String totalText;

    /**
     * Constructor.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public PieView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only in a layout editor preview: fills the view with fixed sample slices so the designer
        // has something to render.
        if (isInEditMode()) {
            final List<PieSlice> fakeSlices = new ArrayList<PieSlice>();
            {
                final PieSlice slice = new PieSlice();
                slice.setName("My Investments");
                slice.setPercent("33%");
                slice.setColor(Color.BLUE);
                fakeSlices.add(slice);
            }
            {
                final PieSlice slice = new PieSlice();
                slice.setName("The Motley Fool");
                slice.setPercent("33%");
                slice.setColor(Color.MAGENTA);
                fakeSlices.add(slice);
            }
            {
                final PieSlice slice = new PieSlice();
                slice.setName("Greenwich Capital");
                slice.setPercent("34%");
                slice.setColor(Color.YELLOW);
                fakeSlices.add(slice);
            }
            PieData model = new PieData("1", null);
            model.setSlices(fakeSlices);
            model.setSelectedId("$896K");
            model.setPalette(ChartStyle.DEFAULT);
            setModel(model);
        }
        init();
    }

    /**
     * Constructor.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may either be
     *                 an attribute resource, whose value will be retrieved from the current
     *                 theme, or an explicit style resource.
     */
    public PieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setModel(PieData model) {
        this.model = model;
    }

    /**
     * Fits a square pie into the smaller of the two stored sides at 90%, starting 10px from the
     * top-left. Example: 500x800 gives outer bounds 10..450, so 440px across.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int calculatedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int calculatedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        setHeight(calculatedWidth);
        setWidth(calculatedHeight);
        if (width < height) {
            outerBounds.set(10, 10, width * 0.9f, width * 0.9f);
        } else {
            outerBounds.set(10, 10, height * 0.9f, height * 0.9f);
        }
        // The ring takes about one sixth of the diameter. For 440px that is 73.04px, so the inner
        // hole is inset by 73.04px on every side.
        ringWidth = outerBounds.width() * 0.166f;
        innerBounds.set(outerBounds);
        innerBounds.inset(ringWidth, ringWidth);
        // The bounds are computed first. The superclass call then records the measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        drawSlices(canvas);
        drawCenterText(canvas);
    }

    private void init() {
        // Without this the view may be treated as not drawing itself, and onDraw would not be
        // called.
        setWillNotDraw(false);
        totalText = ResourceLookup.getString(AppResources.StringRes.PIECHART_TOTAL_VALUE);
    }

    /**
     * Draws slices on the given canvas.
     *
     * @param canvas The canvas.
     */
    protected void drawSlices(Canvas canvas) {
        // Each slice is a ring segment: the outer arc runs forward, then the inner arc runs back.
        // Closing the path joins the two arc ends. Angles are in degrees, as Path.arcTo expects.
        for (PieSlice slice : model.getSlices()) {
            paint.setColor(slice.getColor());
            float start = slice.getStartAngle();
            float sweep = slice.getEndAngle() - slice.getStartAngle();
            slicePath.reset();
            slicePath.arcTo(outerBounds, start, sweep, false);
            // The negative sweep walks the inner arc back to the start angle, so the outline
            // encloses only the ring band and not the hole.
            slicePath.arcTo(innerBounds, start + sweep, -sweep, false);
            slicePath.close();
            canvas.drawPath(slicePath, paint);
        }
    }

    /**
     * Draws the selected value and the total label in the center of the pie.
     *
     * @param canvas The canvas.
     */
    protected void drawCenterText(Canvas canvas) {
        float size;
        paint.setColor(model.getPalette().getValueTextColor());
        // The value may span 1.4 times the hole radius. For 440px outer bounds that is (220 -
        // 73.04) * 1.4, about 205.7px.
        size = ((outerBounds.width() / 2) - ringWidth) * 1.4f;
        fitTextSize(size, model.getSelectedId());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(model.getSelectedId(), outerBounds.centerX(), outerBounds.centerY(), paint);
        size = ((outerBounds.width() / 2) - ringWidth) * 1.2f;
        fitTextSize(size, totalText);
        // fitTextSize only drops below 8 when the text is too wide even at 8. The second half is
        // then swapped for "...". The shortened string is kept in the field, so later draws start
        // from it.
        if (paint.getTextSize() < 8) {
            totalText = totalText.replace(totalText.substring(totalText.length() / 2), "...");
            fitTextSize(size, totalText);
        }
        int height = measureTextHeight(model.getSelectedId());
        paint.setColor(model.getPalette().getLabelTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        // The label is placed below the centered value, offset by 1.4 times the value's height.
        canvas.drawText(totalText, outerBounds.centerX(), outerBounds.centerY() + (height * 1.4f), paint);
    }

    /**
     * Calculates the text size according to the given width.
     *
     * @param width The width to fit in.
     * @param text  The text.
     */
    private void fitTextSize(float width, String text) {
        // Grows the size from 8 in 0.1 steps until the text is wider than the limit, then steps
        // back once. If the text is already too wide at 8, the result is 7.9. A wide limit means
        // many measurements: about 10 per pixel of text size.
        float i = 8;
        paint.setTextSize(i);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        if (textBounds.width() == 0) {
            return;
        }
        while (textBounds.width() <= width) {
            i += 0.1f;
            paint.setTextSize(i);
            paint.getTextBounds(text, 0, text.length(), textBounds);
        }
        paint.setTextSize(i - 0.1f);
    }

    /**
     * Calculates the text height.
     *
     * @param text The text.
     * @return the text height
     */
    private int measureTextHeight(String text) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds.height();
    }
}
