/*
 * Turns a vertical drag on the chart into a zoom factor and reports it to the chart's scale
 * listener. Touch coordinates are made relative to the chart rectangle. Down starts a gesture,
 * move and up report the zoom from the drag distance, and up keeps the result as the base for the
 * next gesture, while cancel returns to zoom 1. drawZoomOverlay draws the gesture's start line and
 * values.
 */
package atws.activity.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import app.LogUtils;

class PdfZoomGestureHandler {
    private float singleZoom = 1f;
    private float baseZoom;
    float zoomStartX;
    private float zoomStartY;
    float zoomX;
    private float zoomY;

    private final PdfChartView chartView;
    private final PdfChartView.ScaleListener chartListener;

    public PdfZoomGestureHandler(PdfChartView chartView, float zoom) {
        this.chartView = chartView;
        this.chartListener = chartView.scaleListener;
        this.baseZoom = zoom;
    }

    public void onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        Rect chartRect = chartView.getChartRect();
        // With no chart rectangle there is nothing to measure against, so the event is ignored.
        if (chartRect == null) {
            return;
        }

        x = x - chartRect.left;
        y = y - chartRect.top;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            zoomStartX = x;
            zoomX = x;
            zoomStartY = y;
            zoomY = y;
            singleZoom = 1f;

            LogUtils.logVerbose("ACTION_DOWN zoomStartX=" + zoomStartX + "; zoomStartY=" + zoomStartY + "; zoom=" + getZoom());
            // The listener gets the zoom, the x position and 0 on down; move and up pass 1
            // instead.
            chartListener.setState(getZoom(), zoomStartX, 0);
            chartListener.onScaleStarted();
        } else if (action == MotionEvent.ACTION_MOVE) {
            zoomX = x;
            zoomY = y;
            singleZoom = computeSingleZoom();

            LogUtils.logVerbose("ACTION_MOVE zoomX=" + zoomX + "; zoomY=" + zoomY + "; singleZoom=" + singleZoom + ";  zoom=" + getZoom());
            chartListener.setState(getZoom(), zoomX, 1);
            chartListener.onScaleUpdated();
        } else if (action == MotionEvent.ACTION_UP) {
            zoomX = x;
            zoomY = y;
            singleZoom = computeSingleZoom();

            float zoom = getZoom();
            LogUtils.logVerbose("ACTION_UP zoomX=" + zoomX + "; zoomY=" + zoomY + "; singleZoom=" + singleZoom + ";  zoom=" + getZoom());
            chartListener.setState(zoom, zoomX, 1);
            chartListener.onScaleFinished();

            zoomX = zoomStartX = 0;
            zoomY = zoomStartY = 0;
            // The finished gesture's zoom becomes the base, so the next drag continues from it.
            baseZoom = zoom;
            singleZoom = 1f;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            zoomX = zoomStartX = 0;
            zoomY = zoomStartY = 0;
            // Cancel also drops the base zoom to 1, undoing earlier gestures.
            baseZoom = singleZoom = 1;

            LogUtils.logVerbose("ACTION_CANCEL zoom=" + getZoom());
            chartListener.reset();
            chartListener.onScaleFinished();
        }
    }

    /**
     * Dragging down zooms in and dragging up zooms out, by the drag's share of the view height: on
     * a 400 px view, 200 px down gives 1.5 and 200 px up gives 0.5.
     */
    public float computeSingleZoom() {
        return 1 + (zoomY - zoomStartY) / (float)chartView.getHeight();
    }

    float getZoom() {
        // Clamped to the range 1 to 5: a base of 2 times 1.5 gives 3, times 0.5 gives 1, and a
        // base of 4 times 1.5 gives 6, clipped to 5.
        return Math.min(Math.max(baseZoom * singleZoom, 1f), 5f);
    }

    public void drawZoomOverlay(Canvas canvas, Paint paint, Rect rect) {
        float leftOffset = rect.left;
        paint.setColor(PdfChartView.COLOR_BLUE);
        float zoomStartX = this.zoomStartX;
        float zoom = getZoom();
        if (zoomStartX != -1f) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(leftOffset + zoomStartX, 0, leftOffset + zoomStartX, rect.bottom, paint);
            if (zoomX != -1f) {
                canvas.drawLine(leftOffset + zoomStartX, rect.bottom / 2, leftOffset + zoomX, rect.bottom / 2, paint);
                // The offset shown is zoomStartX * (1 - zoom); a start of 100 at zoom 3 gives
                // -200.
                canvas.drawText("chartOffset=" + (double)(zoomStartX * (1f - zoom)), leftOffset + 32, paint.getTextSize() * 2, paint);
            }
        }
        canvas.drawText("zoom=" + zoom, leftOffset + 32, paint.getTextSize(), paint);
    }

    /**
     * Only the x positions are reset; the zoom and the y values stay as they are.
     */
    public void reset() {
        zoomStartX = 0;
        zoomX = 0;
    }
}
