/*
 * Draws a message on a filled background, wrapped to a pixel width when needed, and, when overlay
 * mode is on, a label toolbar on top whose taps are passed to a ChartLoadCallback. setMessage sets
 * the text, the measured size and the toolbar model, and breaks the text into lines that onDraw
 * then paints. onMeasure reports exactly that size. setOverlayToolbar decides whether the toolbar
 * exists, and onTouchEvent pairs each ACTION_DOWN point with the next ACTION_UP to hit-test the
 * toolbar.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import chart.ChartLabel;

public class ChartMessageView extends View {
    private final Paint paint;
    /**
     * Wrapped lines of the current message; when empty, only the background and the toolbar are
     * drawn.
     */
    private final List<String> lines = new LinkedList<String>();
    /**
     * Width and height are reported as they are by onMeasure; they stay at one pixel until
     * setMessage supplies real values.
     */
    private int width = 1;
    private int height = 1;
    private ChartColorScheme colorScheme;
    private ChartLabel toolbarModel;
    private ChartLabels toolbar;
    private ChartLoadCallback listener;
    /**
     * Point of the latest ACTION_DOWN, cleared on up or cancel; the toolbar hit test compares the
     * up event against it.
     */
    private PointF touchDown;
    private boolean overlayToolbar;

    public ChartMessageView(Context context) {
        super(context);
        paint = new Paint();
        paint.setTextSize(ResourceLookup.getDimension(AppResources.DimenRes.chart_message_font_size));
        setClickable(true);
        setFocusable(true);
    }

    public void setColorScheme(ChartColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setListener(ChartLoadCallback listener) {
        this.listener = listener;
    }

    public void setMessage(String text, int limit, int stringHeight, List<String> labels, String label) {
        // The model is kept even while overlay is off, so setOverlayToolbar can build the toolbar
        // from it later.
        toolbarModel = new ChartLabel(label);
        if (overlayToolbar) {
            toolbar = new ChartLabels(toolbarModel);
        }
        width = limit;
        height = stringHeight;
        lines.clear();
        if (LogUtils.isNotEmpty(text)) {
            float textWidth = paint.measureText(text);
            if (textWidth > limit) {
                // wrap the text word by word into lines that fit the limit
                int i = 0;
                String newLine = "";
                String buf = "";
                // Splits on single spaces only, so repeated spaces give empty tokens.
                String[] tokens = text.split(" ");
                while (true) {
                    if (i >= tokens.length)
                        break;
                    String token = tokens[i];
                    newLine += token + " ";
                    // Worked example with a limit that fits two words: for "a b c", buf becomes "a
                    // " and then "a b "; at "c", newLine "a b c " is too wide while buf fits, so
                    // "a b " is stored and buf restarts as "c", which the final add stores. Stored
                    // lines keep their trailing space.
                    if (paint.measureText(buf) <= limit && paint.measureText(newLine) > limit) {
                        lines.add(buf);
                        buf = token;
                        newLine = token + " ";
                    }
                    else {
                        buf = newLine;
                    }
                    i++;
                }
                lines.add(buf);
            }
            else {
                lines.add(text);
            }
        }
        // The size may have changed, so layout must rerun for onMeasure to report it, and
        // invalidate repaints the new lines.
        requestLayout();
        invalidate();
    }

    public void setOverlayToolbar(boolean b) {
        // Only a real change rebuilds or drops the toolbar; turning overlay on before any
        // setMessage leaves the toolbar null until the next message arrives.
        if (overlayToolbar != b) {
            overlayToolbar = b;
            if (overlayToolbar) {
                if (toolbarModel != null)
                    toolbar = new ChartLabels(toolbarModel);
            }
            else {
                toolbar = null;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes the size from the last setMessage.
        setMeasuredDimension(width, height);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDraw(Canvas canvas) {

        int w = getWidth();
        // Height comes from the canvas clip bounds rather than getHeight, so text is centered
        // within the clip region.
        int h = canvas.getClipBounds().height();
        // A missing color scheme falls back to the default style.
        ChartColorScheme scheme = colorScheme == null ? ChartColorScheme.defaultStyle : colorScheme;
        paint.setColor(scheme.getBackground());
        canvas.drawRect(0, 0, w, h, paint);
        int n = lines.size();
        if (n > 0) {
            paint.setColor(scheme.getFrameColor());
            paint.setAntiAlias(true);

            if (n == 1) {
                String s = lines.get(0);
                float x = (w - paint.measureText(s)) / 2.0f;
                // A single line is centered horizontally, with its baseline at mid-height.
                canvas.drawText(s, x, h / 2, paint);
            }
            else {
                float dh = 1.1f * paint.getFontSpacing();
                // Several lines are left-aligned, spaced 1.1 font spacings apart and centered as a
                // block: with h=100, n=2 and dh=22, the baselines fall at 28 and 50.
                float y = (h - n * dh) / 2.0f;
                for (String s : lines) {
                    canvas.drawText(s, 0, y, paint);
                    y += dh;
                }
            }
            paint.setAntiAlias(false);
        }
        if (toolbar != null) {
            // Drawn last so the toolbar sits over the message.
            toolbar.draw(canvas, scheme, ChartPainter.DEFAULT_MODE, -1, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean up;
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown = new PointF(event.getX(), event.getY());
            up = false;
        }
        else {
            up = action == MotionEvent.ACTION_UP;
            // A tap on a toolbar label is consumed here and never reaches View click handling.
            if (up && toolbar != null) {
                String label = toolbar.hitTest(event, touchDown);
                if (label != null) {
                    if (listener != null)
                        listener.onLabelSelected(label);
                    touchDown = null;
                    return true;
                }
            }
            if (action == MotionEvent.ACTION_CANCEL || up) {
                touchDown = null;
            }
        }
        // Every other event goes to View, which handles clicks because the constructor made this
        // view clickable.
        return super.onTouchEvent(event);
    }
}
