/*
 * Holds what a chart view shows: either a status text with no painter, or a ChartPainter whose
 * output goes into a bitmap. The base class paints nothing: draw only reports whether the painter
 * has been released, and prepareView does nothing. FullChartPaintData adds a dirty flag. Scale
 * changes, trader touches, clearNewData, reuse and construction all set it. The next prepareView
 * then clears or recreates the bitmap, paints through ChartPainter.paint, hands the bitmap to the
 * view and clears the flag. While dirty, getBitmap returns null, so an image from before the
 * change is not handed out.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.MotionEvent;

import chart.ChartScale;
import chart.ChartSettings;

/**
 * The class is a holder for bitmap used for rendering and associated renderer.
 *
 */
public class ChartPaintData {

    /**
     * Set by the constructor; FullChartPaintData replaces it in canReuse and prepareView.
     */
    protected Bitmap bitmap;

    protected final ChartPainter painter;

    /**
     * Text for the view to show instead of a chart; FullChartPaintData always passes null.
     */
    private final String errorText;

    /**
     * Stays null until setScale; applyScale copies it into the settings for each paint.
     */
    private ChartScale scale;

    public ChartPainter getPainter() {
        return painter;
    }

    public String getErrorText() {
        return errorText;
    }

    /** Same as getErrorText: the text shown in place of the chart, or null. */
    public String getStatusText() {
        return getErrorText();
    }

    public void setScale(ChartScale scale) {
        this.scale = scale;
    }

    public ChartPaintData(String errorText) {
        // A placeholder with neither bitmap nor painter; the methods that forward straight to the
        // painter (getTouchText, onTraderTouch, hasSelectedLine, isRendererActive, isPending) must
        // not be called on it.
        this(null, null, errorText);
    }

    public ChartPaintData(Bitmap bitmap, ChartPainter renderer, String errorText) {
        this.bitmap = bitmap;
        this.painter = renderer;
        this.errorText = errorText;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }


    void releasePainter() {
        if (painter != null) {
            painter.release();
        }
    }

    /**
     * Paints nothing; returns true only when a painter exists and has already been released.
     */
    public boolean draw(Canvas canvas, int width, int height, ChartColorScheme style, float textSize) {
        return painter != null && painter.isReleased();
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public String describe() {
        return "ChartPaintData[bitmap=" + bitmap + "; errorText=" + errorText + "]";
    }

    /**
     * The base class never takes over another instance's bitmap; FullChartPaintData always does.
     */
    public boolean canReuse(ChartPaintData source) {
        return false;
    }

    public void prepareView(ChartView view, int width, int height, ChartColorScheme style, float textSize) {
    }

    public String getTouchText(MotionEvent event, PointF offset) {
        return painter.getTouchText(event, offset);
    }

    boolean onTraderTouch(MotionEvent event, PointF offset) {
        return painter.onTraderTouch(event, offset);
    }

    boolean hasSelectedLine(boolean buy) {
        return painter.hasSelectedLine(buy);
    }


    boolean isRendererActive() {
        return painter.isRendererActive();
    }

    void applyScale(ChartSettings settings) {
        settings.setScaleHandler(scale);
    }

    public void releaseForReuse() {
    }

    /**
     * Pending while the painter holds data that clearNewData has not yet marked as seen.
     */
    boolean isPending() {
        return painter.hasNewData();
    }

    public void clearNewData() {
        if (painter != null) {
            painter.clearNewData();
        }
    }

    public static class FullChartPaintData extends ChartPaintData {


        private boolean withExtraSeries;
        /**
         * True until prepareView has painted the current state into the bitmap; starting true
         * makes the first prepareView paint.
         */
        private boolean dirty;
        private boolean flipped;
        private boolean inline;

        public FullChartPaintData(ChartPainter painter, boolean withExtraSeries, boolean flipped, boolean inline) {
            super(null, painter, null);
            this.withExtraSeries = withExtraSeries;
            this.inline = inline;
            this.flipped = flipped;
            this.dirty = true;
        }

        /**
         * Paints only while dirty, into a settings object at origin 0,0 of the given size, with
         * the painter's mode, the stored scale and a right axis when flipped. It does not clear
         * dirty; prepareView does.
         */
        @Override public boolean draw(Canvas canvas, int width, int height, ChartColorScheme style, float textSize) {
            boolean internal = false;
            if (dirty) {
                chart.ChartType mode = painter.getMode();
                ChartSettings secondary = new ChartSettings(0, 0, width, height, inline, mode);
                applyScale(secondary);
                secondary.setRightAxis(flipped);
                painter.paint(canvas, secondary, textSize, style, withExtraSeries);
                internal = painter.isReleased();
            }

            return internal;
        }

        @Override public boolean hasBitmap() {
            return true;
        }

        @Override public String describe() {
            return "ChartPaintData.Full[]";
        }

        /**
         * Takes over the source's bitmap when it is still usable, so prepareView can clear and
         * repaint it instead of allocating one.
         */
        @Override public boolean canReuse(ChartPaintData source) {
            dirty = true;
            Bitmap bitmap = source.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                this.bitmap = bitmap;
            }
            return true;
        }

        @Override public Bitmap getBitmap() {
            // Null while a repaint is pending, so callers never get a bitmap that no longer
            // matches the state.
            return dirty ? null : super.getBitmap();
        }


        @Override public void prepareView(ChartView view, int width, int height, ChartColorScheme style, float textSize) {
            if (dirty) {
                Canvas canvas;
                // A new bitmap is needed when there is none, it was recycled or the size changed.
                // ARGB_8888 is used for filled schemes and on the one API level named; every other
                // case gets RGB_565, which has no alpha channel.
                if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    Bitmap.Config config = style.isFilled() || Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                    this.bitmap = Bitmap.createBitmap(width, height, config);
                    canvas = new Canvas(bitmap);
                } else {
                    // With the CLEAR transfer mode every pixel is zeroed whatever the paint
                    // colour, so the previous frame does not show through the new one.
                    Paint paint = new Paint();
                    paint.setColor(style.isFilled() ? 0 : style.getBackground());
                    paint.setStyle(Paint.Style.FILL);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas = new Canvas(bitmap);
                    canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
                }
                draw(canvas, width, height, style, textSize);
                // The bitmap is attached before dirty is cleared; from then on getBitmap returns
                // it.
                view.setImageBitmap(bitmap);
                dirty = false;
            }
        }

        /**
         * A touch may move or select a trader line, so the next prepareView repaints.
         */
        @Override boolean onTraderTouch(MotionEvent event, PointF offset) {
            boolean result = super.onTraderTouch(event, offset);
            dirty = true;
            return result;
        }

        @Override public void setScale(ChartScale scale) {
            super.setScale(scale);
            dirty = true;
        }

        @Override public void clearNewData() {
            super.clearNewData();
            dirty = true;
        }

        @Override public void releaseForReuse() {
            super.releaseForReuse();
            dirty = true;
        }
    }
}
