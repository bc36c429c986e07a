/*
 * Draws the chart's tooltip callouts onto a transparent view laid over the chart. refreshBitmap
 * renders drawOverlay into a fresh bitmap sized to the view and installs it as the background.
 * drawOverlay reads the tooltip bounds from the chart, which are in chart coordinates, and shifts
 * them by the difference between the two views' window locations. It then draws two rounded
 * bubbles: the symbol above the chart pointing down at the bar's centre, and the expiry to the
 * left of the chart pointing at the bar's top. The symbol bubble's border changes colour when it
 * horizontally overlaps the anchor view set by the activity.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import atws.app.R;

public class PdfChartOverlay extends View {
    private static final int COLOR_RED = PdfChartView.rgb(166, 0, 0);
    private static final int COLOR_BLUE = PdfChartView.rgb(238, 0, 0);
    private static final int COLOR_YELLOW = PdfChartView.rgb(255, 242, 0);

    //border + bg
    private final Paint paint = new Paint();
    private Bitmap buffer;
    private int lightGray, transparentColor;
    /**
     * These defaults are replaced in initStyle by a third and a quarter of the font size; for
     * example, 24 px gives an arrow of 8 and padding of 6.
     */
    private float arrowWidth = 8, padding = 7;
    /* 0 - x, 1 - y */
    private int[] chartLocation = new int[2];
    private int[] overlayLocation = new int[2];
    private int[] anchorLocation = new int[2];

    private PdfChartView chartView;
    private View anchorView; //pdf_chart_overlay hint should not touch this view
    public void setChartView(PdfChartView v) {
        chartView = v;
    }
    public void setAnchorView(View v) {
        anchorView = v;
    }

    public PdfChartOverlay(Context context) {
        super(context);
        initStyle();
    }

    private void initStyle() {
        Resources res = getResources();
        lightGray = res.getColor(R.color.LIGHT_GRAY);
        transparentColor = getResources().getColor(android.R.color.transparent);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.5f);
        int fontSize = res.getDimensionPixelSize(R.dimen.pdf_btn_font_reduced_size);
        paint.setTextSize(fontSize);
        arrowWidth = fontSize / 3f;
        padding = fontSize / 4f;
        setFocusable(false);
        setId(R.id.pdf_chart_overlay);
    }

    /**
     * Allocates a new bitmap on each call. If the view has not been laid out yet (zero size), the
     * background is removed instead.
     */
    public void refreshBitmap() {
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas gc = new Canvas(buffer);
            drawOverlay(gc);
            Drawable bg = new BitmapDrawable(getResources(), buffer);
            setBackgroundDrawable(bg);
        } else {
            setBackgroundDrawable(null);
        }
    }

    /**
     * Builds a bubble that lies entirely to the left of the point, vertically centred on pointy,
     * with a triangular tip touching the point and corners rounded by bendRadius. The arcs are
     * traced anticlockwise so that the outline closes at the tip.
     */
    public void drawPointerLeft(Canvas g, float pointx, float pointy, float arrowWidth, float bendRadius,
            float hintWidth, float hintHeight) {
        float rightEdge = pointx - arrowWidth;
        float leftEdge = rightEdge - hintWidth;
        float topEdge = pointy - hintHeight / 2;
        float bottomEdge = pointy + hintHeight / 2;
        float bendArea = bendRadius * 2;
        Path path = new Path();
        path.moveTo(pointx, pointy);
        path.lineTo(rightEdge, pointy - arrowWidth);
        path.lineTo(rightEdge, topEdge + bendRadius);
        path.arcTo(new RectF(rightEdge - bendArea, topEdge, rightEdge, topEdge + bendArea), 0, -90);
        path.lineTo(leftEdge + bendRadius, topEdge);
        path.arcTo(new RectF(leftEdge, topEdge, leftEdge + bendArea, topEdge + bendArea), -90, -90);
        path.lineTo(leftEdge, bottomEdge - bendRadius);
        path.arcTo(new RectF(leftEdge, bottomEdge - bendArea, leftEdge + bendArea, bottomEdge), -180, -90);
        path.lineTo(rightEdge - bendRadius, bottomEdge);
        path.arcTo(new RectF(rightEdge - bendArea, bottomEdge - bendArea, rightEdge, bottomEdge), -270, -90);
        path.lineTo(rightEdge, pointy + arrowWidth);
        path.lineTo(pointx, pointy);
        drawBorderedPath(g, path, false);
    }

    /**
     * Builds a bubble centred horizontally on pointx and lying above pointy, with its tip
     * arrowWidth below the box and touching the point.
     */
    public void drawPointerRight(Canvas g, float pointx, float pointy, float arrowWidth, float bendRadius,
            float hintWidth, float hintHeight, boolean dangerous) {
        float leftEdge = pointx + arrowWidth;
        float topEdge = pointy - arrowWidth - hintHeight;
        float rightEdge = pointx + hintWidth / 2;
        float leftEdge2 = pointx - hintWidth / 2;
        float bottomEdge = pointy - arrowWidth;
        float bendArea = bendRadius * 2;
        Path path = new Path();
        path.moveTo(pointx, pointy);
        path.lineTo(leftEdge, bottomEdge);
        path.arcTo(new RectF(rightEdge - bendArea, bottomEdge - bendArea, rightEdge, bottomEdge), -270, -90);
        path.lineTo(rightEdge, topEdge + bendRadius);
        path.arcTo(new RectF(rightEdge - bendArea, topEdge, rightEdge, topEdge + bendArea), 0, -90);
        path.lineTo(leftEdge2 + bendRadius, topEdge);
        path.arcTo(new RectF(leftEdge2, topEdge, leftEdge2 + bendArea, topEdge + bendArea), -90, -90);
        path.lineTo(leftEdge2, bottomEdge - bendRadius);
        path.arcTo(new RectF(leftEdge2, bottomEdge - bendArea, leftEdge2 + bendArea, bottomEdge),
                -180, -90);
        path.lineTo(pointx - arrowWidth, bottomEdge);
        path.lineTo(pointx, pointy);
        drawBorderedPath(g, path, dangerous);
    }

    /**
     * Fills with COLOR_RED, then strokes the outline, using yellow when the bubble overlaps the
     * anchor. The style is reset to FILL so that the following drawText calls render filled
     * glyphs.
     */
    public void drawBorderedPath(Canvas g, Path path, boolean dangerous) {
        paint.setColor(COLOR_RED);
        paint.setStyle(Paint.Style.FILL);
        g.drawPath(path, paint);
        paint.setColor(dangerous ? COLOR_YELLOW : COLOR_BLUE);
        paint.setStyle(Paint.Style.STROKE);
        g.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawOverlay(Canvas canvas) {
        paint.setColor(transparentColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // The cleared background stays in place when there is no chart to annotate.
        if (chartView == null || !chartView.hasChart()) return;

        if (anchorView != null) anchorView.getLocationInWindow(anchorLocation);
        chartView.getLocationInWindow(chartLocation);
        getLocationInWindow(overlayLocation);
        int dx = chartLocation[0] - overlayLocation[0], dy = chartLocation[1] - overlayLocation[1];
        PdfPageInfo tooltip = chartView.getTooltipInfo();
        if (tooltip != null) {
            Rect r = tooltip.getBounds();
            // Uses the horizontal centre and the top edge of the bar's bounds; a negative value
            // means there is no bar to point at, so only the cleared background is drawn.
            int x = r.right + r.left;
            x /= 2;
            int y = r.top;
            if (x < 0 || y < 0) return;
            int cleft = dx + chartView.getChartLeft();
            int ctop = dy + chartView.getChartTop();
            x += dx;
            y += dy;
            float textHeight = paint.getTextSize() + padding;
            String text = tooltip.getSymbol();
            float textWidth = paint.measureText(text);
            // The symbol bubble's tip sits 1 px above the chart area's top edge.
            int yPointer = ctop - 1;
            float hintWidth = 3 * padding + textWidth;

            //check if hint overlaps the anchor view
            //highlight the border if it does
            boolean dangerous = false;
            // Only the horizontal extents are compared: the bubble's span of x ± hintWidth/2
            // against the anchor's window x and its width.
            if (anchorView != null) {
                int left = anchorLocation[0];
                int width = anchorView.getWidth();
                int right = left + width;
                dangerous = (int) (x + hintWidth / 2) > left && (int) ((x - hintWidth / 2)) < right;
            }
            drawPointerRight(canvas, x, yPointer, arrowWidth, padding, hintWidth, textHeight, dangerous);
            paint.setColor(lightGray);
            float xText = x - textWidth / 2;
            float yText = yPointer - arrowWidth - padding;
            canvas.drawText(text, xText, yText, paint);

            //draw expiry
            text = tooltip.getExpiry();
            textWidth = paint.measureText(text);
            float xPointer = cleft - 1;
            hintWidth = 3 * padding + textWidth;
            // Keeps the expiry bubble on screen: when it would start left of x = 1, the pointer is
            // moved right so the bubble starts at x = 2. Example: with a width of 60, an arrow of
            // 8 and a chart left edge of 40, 39 − 8 − 60 < 1, so the pointer moves to 70.
            if (xPointer - arrowWidth - hintWidth < 1) {
                xPointer = 1 + hintWidth + arrowWidth + 1;
            }
            drawPointerLeft(canvas, xPointer, y, arrowWidth, padding, hintWidth, textHeight);
            paint.setColor(lightGray);
            yText = y + textHeight / 2 - padding;
            xText = xPointer - arrowWidth - textWidth - 5;
            canvas.drawText(text, xText, yText, paint);
        }
    }
}
