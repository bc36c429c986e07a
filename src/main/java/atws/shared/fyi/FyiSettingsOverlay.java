/*
 * Draws a balloon label above the selected thumb of a RangeSeekBar to show a setting value. show()
 * stores the slider and text, asks for a redraw, and fades the overlay in or out when the text
 * appears or is cleared. onDraw maps the slider's window position into this view's coordinates. It
 * then builds a box with a downward pointer, keeps both within the slider's width, and draws the
 * fill, the outline and the centred text. During a fade-out the last drawn text and offset are
 * reused, so the balloon stays visible while it fades.
 */
package atws.shared.fyi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import atws.shared.AppResources;
import atws.shared.ui.component.RangeSeekBar;

public class FyiSettingsOverlay extends View {

    /**
     * Fade length in milliseconds, as passed to Animation.setDuration.
     */
    private final int animationDuration = 500;

    private final int backgroundColor;
    private final int overlayBgColor;
    private final int overlayFgColor;

    private final float textSize;
    private final Paint paint = new Paint();

    private String text;
    private RangeSeekBar<Float> thumbSlider;

    // window locations of this overlay and of the seek bar
    private int overlayLocation[] = new int[2];
    private int sliderLocation[] = new int[2];

    /**
     * Text and thumb offset from the last visible draw, reused while a fade-out is still running.
     */
    private String lastText;
    private float lastOffset;

    public FyiSettingsOverlay(Context context) {
        super(context);
        backgroundColor = getResources().getColor(AppResources.ColorRes.fyi_setting_bg);
        overlayBgColor = getResources().getColor(AppResources.ColorRes.fyi_setting_overlay_bg);
        overlayFgColor = getResources().getColor(AppResources.ColorRes.fyi_setting_overlay_fg);
        textSize = getResources().getDimensionPixelSize(AppResources.DimenRes.fyi_baloon_font_size);
        // initPaint reads textSize, so every constructor must call it after textSize is assigned.
        initPaint();
    }

    public FyiSettingsOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        backgroundColor = getResources().getColor(AppResources.ColorRes.fyi_setting_bg);
        overlayBgColor = getResources().getColor(AppResources.ColorRes.fyi_setting_overlay_bg);
        overlayFgColor = getResources().getColor(AppResources.ColorRes.fyi_setting_overlay_fg);
        textSize = getResources().getDimensionPixelSize(AppResources.DimenRes.fyi_baloon_font_size);
        initPaint();
    }

    public FyiSettingsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundColor = getResources().getColor(AppResources.ColorRes.fyi_setting_bg);
        overlayBgColor = getResources().getColor(AppResources.ColorRes.fyi_setting_overlay_bg);
        overlayFgColor = getResources().getColor(AppResources.ColorRes.fyi_setting_overlay_fg);
        textSize = getResources().getDimensionPixelSize(AppResources.DimenRes.fyi_baloon_font_size);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumbSlider != null) {
            thumbSlider.getLocationInWindow(sliderLocation);
            getLocationInWindow(overlayLocation);

            final int left = sliderLocation[0] - overlayLocation[0];
            final int top = sliderLocation[1] - overlayLocation[1];
            final int width = thumbSlider.getWidth();

            float offset = thumbSlider.getSelectedThumbOffset();
            String text = this.text;

            // A negative offset counts as nothing to show. The saved values are drawn only while a
            // started animation has not yet ended; otherwise nothing is drawn.
            if (offset < 0 || text == null) {
                Animation animation = getAnimation();
                if (animation == null || !animation.hasStarted() || animation.hasEnded()) {
                    return;
                } else {
                    text = lastText;
                    offset = lastOffset;
                }
            } else {
                lastText = text;
                lastOffset = offset;
            }

            // Still nothing to draw if no visible draw has saved any values yet.
            if (offset < 0 || text == null) {
                return;
            }

            // All sizes scale with textSize. For textSize 56 the padding is 28, the box height is
            // 56 + 2*28 = 112 and the pointer half-width is 56*38/56 = 38. A text 100 pixels wide
            // gives a box 100 + 2*67.2 = 234.4 wide.
            float textWidth = paint.measureText(text);
            float textPadding = textSize * 0.5f;
            float textWidthWithPadding = textWidth + textSize * 1.2f * 2;
            float textHeightWithPadding = textSize + textPadding * 2;
            float buttonSize = textSize * 38 / 56;

            float x1 = left + offset - textWidthWithPadding / 2;
            float x2 = left + offset + textWidthWithPadding / 2;

            float x3 = left + offset - buttonSize;
            float x4 = left + offset + buttonSize;

            // Moves the box back inside the slider span. Example: left 0, width 300, offset 280
            // and a box 234.4 wide give x2 = 397.2, which exceeds 300 by 97.2, so the box spans
            // 65.6 to 300. A box that already fits stays centred on the thumb.
            float compensation = 0;
            if (x2 > left + width) {
                compensation = x2 - (left + width);
            } else if (x1 < left) {
                compensation = x1 - left;
            }

            x1 -= compensation;
            x2 -= compensation;


            // Moves the pointer separately from the box. Example: offset 290 and half-width 38
            // give x4 = 328, which exceeds 300 by 28, so the tip lands at 262 and the base spans
            // 224 to 300.
            float x5 = 0;
            if (x4 > left + width) {
                x5 = x4 - (left + width);
            } else if (x3 < left) {
                x5 = x3 - left;
            }

            float x6 = left + offset - x5;
            float x7 = left + offset - buttonSize - x5;
            float x8 = left + offset + buttonSize - x5;


            // The tip sits 0.4*textSize above the slider top, the box bottom sits one pointer
            // height above the tip, and the box top sits one padded text height above that.
            float y1 = top - textSize * 0.4f;
            float y2 = y1 - buttonSize;
            float y3 = y2 - textHeightWithPadding;

          /* box coordinates

           (x1,y3)       (x2,y3)
             +---------------+
             |               |
             |               |
             +------  -------+
           (x7,y2) \/ (x8, y2)
                 (x6,y1)

           */

            final Path path = new Path();
            // Box and pointer form one closed outline, so the fill and the stroke each draw them
            // as a single shape.
            path.moveTo(x6, y1);
            path.lineTo(x8, y2);
            path.lineTo(x2, y2);
            path.lineTo(x2, y3);
            path.lineTo(x1, y3);
            path.lineTo(x1, y2);
            path.lineTo(x7, y2);
            path.close();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(overlayBgColor);
            canvas.drawPath(path, paint);

            // The paint is shared, so its style and colour are set again before each draw call.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(backgroundColor);
            canvas.drawPath(path, paint);

            float dy2 = paint.ascent();
            // ascent() is negative, so the text's ascent line falls at y2 - textPadding -
            // textSize, which is y3 + textPadding. tx centres the measured width between x1 and
            // x2.
            float ty = y2 - textPadding - textSize - dy2;
            float tx = (x1 + x2 - textWidth) / 2;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(overlayFgColor);
            canvas.drawText(text, tx, ty, paint);
        }
    }

    /**
     * update settings overlay: fades it in when a value appears, fades it out when the value is cleared
     *
     * @param slider    seek bar on which user change settings
     * @param sliderVal string representation of slider value, null to hide the overlay
     */
    public void show(final RangeSeekBar<Float> slider, String sliderVal) {
        thumbSlider = slider;

        // Animations run only when the text switches between null and non-null; a change from one
        // value to another only redraws.
        boolean isStartAnimation = this.text == null && sliderVal != null;
        boolean isEndAnimation = this.text != null && sliderVal == null;

        text = sliderVal;
        invalidate();

        AlphaAnimation animation = null;
        if (isStartAnimation) {
            animation = new AlphaAnimation(0, 1);
        } else if (isEndAnimation) {
            animation = new AlphaAnimation(1, 0);
            // Keeps alpha at 0 after the fade-out ends instead of snapping back to full opacity.
            animation.setFillAfter(true);
        }

        if (animation != null) {
            animation.setDuration(animationDuration);
            animation.setInterpolator(new LinearInterpolator());
            // startAnimation replaces any animation still running, such as a fade-in cut short by
            // a clear.
            startAnimation(animation);
        }
    }
}
