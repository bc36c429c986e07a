/*
 * Button that paints itself instead of using Button's drawing. It draws a rounded, bordered
 * background whose fill follows the pressed, enabled and disabled states, and its text ellipsized
 * and centered in the padded area. Style attributes are read once, in the constructors that take
 * attributes. onSizeChanged computes the padded text bounds and calls updateTextLayout; that
 * method and setText both refit the text from a remembered base size. onDraw stores its canvas in
 * a field before drawBackground and drawText run, and subclasses draw on the same canvas through
 * getCanvas, extending readAttributes and updateTextLayout as needed.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class NewButton extends Button {
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    protected static final float borderWidth = ResourceLookup.getDimensionPixels(AppResources.DimenRes.link_button_border_width);
    private final static float defaultRadius = ResourceLookup.getDimensionPixels(AppResources.DimenRes.link_button_radius);
    /**
     * Default minimum text size, scaled by density. readAttributes replaces it with the attribute
     * value, whose own default is an unscaled 7.
     */
    private float minTextSize = 7 * ViewUtils.getDensity();
    private int backgroundColor = ResourceLookup.getColor(AppResources.ColorRes.link_button_bg_color);
    private int mainColor = ResourceLookup.getColor(AppResources.ColorRes.link_button_main_color);
    /**
     * The text as last fitted, upper-cased when upperCase is set. Empty text skips both fitting
     * and drawing.
     */
    private String text = "";
    private int disabledBackgroundColor = ResourceLookup.getColor(AppResources.ColorRes.link_button_disabled_bg_color);
    private int disabledForegroundColor = ResourceLookup.getColor(AppResources.ColorRes.link_button_disabled_fg_color);
    private int pressedColor;
    private int borderColor;
    /**
     * 0 means not yet captured. The first layout stores the paint's size so that later fits shrink
     * from the original size rather than from an already shrunk one.
     */
    private float textSizeBase;
    private Rect textBounds;
    private float cornerRadius;
    private int textWidth;
    /**
     * Canvas from the most recent onDraw, meant for use during drawing.
     */
    private Canvas canvas;
    private boolean upperCase = false;

    public NewButton(Context context) {
        // With no attributes nothing is read, so the border color, pressed color and corner radius
        // stay 0, and the background and line limit stay as Button sets them.
        super(context);
    }

    public NewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public NewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    protected Canvas getCanvas() {
        return canvas;
    }

    protected int getMainColor() {
        return mainColor;
    }


    protected int getDisabledForegroundColor() {
        return disabledForegroundColor;
    }

    protected float getTextSizeBase() {
        return textSizeBase;
    }

    protected int getTextWidth() {
        return textWidth;
    }

    protected float getMinTextSize() {
        return minTextSize;
    }

    protected void setTextSizeBase(float textSizeBase) {
        this.textSizeBase = textSizeBase;
    }

    protected void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }


    private void applyAttributes(Context context, AttributeSet attrs) {
        readTypedArray(context, attrs);
        computePressedColor(backgroundColor);
        setBackgroundResource(AppResources.DrawableRes.button_background_nullifier);
        setMaxLines(1);
    }

    /**
     * Set background color and compute darker pressed color
     *
     * @param color base button color
     */
    public void setBaseColor(int color) {
        this.backgroundColor = color;
        computePressedColor(backgroundColor);
    }

    protected void computePressedColor(int color) {
        float[] hsb = new float[3];
        Color.colorToHSV(color, hsb);
        // The pressed color keeps hue and saturation and scales brightness by 0.8, so a value of
        // 1.0 becomes 0.8 and 0.5 becomes 0.4.
        hsb[2] *= 0.8F;
        this.pressedColor = Color.HSVToColor(hsb);
    }

    protected void drawBackground() {
        // The pressed state takes priority over disabled. Fill and border are drawn as two passes
        // over the same rounded rectangle.
        textPaint.setColor(isPressed() ? pressedColor : (isEnabled() ? backgroundColor : disabledBackgroundColor));
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, textPaint);

        // A disabled button's border uses the disabled background color, so the border matches its
        // fill.
        textPaint.setColor(isEnabled() ? borderColor : disabledBackgroundColor);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, textPaint);
    }


    protected void drawText() {
        final TextPaint mTextPaint = getPaint();
        mTextPaint.setColor(isEnabled() ? mainColor : disabledForegroundColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // Ellipsizing at the end keeps the text within textWidth even when fitText could not
        // shrink it enough.
        String text = (String) TextUtils.ellipsize(this.text, getPaint(), textWidth, TextUtils.TruncateAt.END);
        // textBounds comes from onSizeChanged, and the baseline offset centers the glyphs
        // vertically within it.
        float baseline = textBounds.centerY() - ((mTextPaint.descent() + mTextPaint.ascent()) / 2);
        canvas.drawText(text, textBounds.centerX(), baseline, mTextPaint);
    }

    private void readTypedArray(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppResources.StyleableIds.NewButton, 0, 0);
        try {
            readAttributes(typedArray);
        } catch (Exception e) {
            LogUtils.logException(e);
        } finally {
            // Recycled in finally even when reading fails. On an exception, attributes not yet
            // read keep their defaults.
            typedArray.recycle();
        }
    }

    protected void readAttributes(TypedArray typedArray) {
        // The border defaults to the resource main color, read before the foreground attribute
        // replaces mainColor, so a custom foreground does not change the default border.
        borderColor = typedArray.getColor(AppResources.StyleableIds.NewButton_border_color, mainColor);
        backgroundColor = typedArray.getColor(AppResources.StyleableIds.NewButton_background_color, backgroundColor);
        mainColor = typedArray.getColor(AppResources.StyleableIds.NewButton_foreground_color, mainColor);
        cornerRadius = typedArray.getDimensionPixelOffset(AppResources.StyleableIds.NewButton_border_round_radius_dip, (int) defaultRadius);
        minTextSize = typedArray.getDimension(AppResources.StyleableIds.NewButton_min_text_size, 7);
        upperCase = typedArray.getBoolean(AppResources.StyleableIds.NewButton_upper_case, false);
    }

    protected void updateTextLayout(int width, int height) {
        // keep the initial text size and restore it on later calls
        if (textSizeBase == 0) {
            textSizeBase = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(textSizeBase);
        }
        textWidth = width;
        fitText();
    }

    private void fitText() {
        if (!isInEditMode()) {
            text = getText().toString();
            if (upperCase) {
                text = text.toUpperCase();
            }
            if (!text.isEmpty()) {
                ViewUtils.fitText(this, text, textWidth, (int) minTextSize, getMaxLines());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;
        drawBackground();
        if (!text.isEmpty()) {
            drawText();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // restore the base text size before the new text is fitted
        if (getPaint() != null && textSizeBase != 0) {
            // Restoring the base size first lets the new text fit from the original size instead
            // of starting from the size shrunk for the previous text.
            getPaint().setTextSize(textSizeBase);
        }
        super.setText(text, type);
        fitText();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        if (textBounds == null) {
            textBounds = new Rect();
        }
        // The text area excludes padding, while the background rectangle covers the whole view.
        textBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        updateTextLayout(textBounds.width(), textBounds.height());
        rect.set(new RectF(0, 0, width, height));
    }
}
