/*
 * Draws a slide-to-confirm control: a rounded track with a prompt text, a progress fill that grows
 * behind a round thumb, and a thumb showing a chevron or a cross. Sizes come from onSizeChanged,
 * which makes the thumb as wide as the view is tall and builds a round shadow bitmap. onTouchEvent
 * drags the thumb, and on release it either animates the thumb to the end and calls
 * OnSubmitListener.onSubmit, or animates it back to the start. In accessibility mode the same view
 * is drawn and handled as a single button whose tap calls onCancel. Colours, texts, drawables and
 * the maximum width come from styled attributes read in initAttributes.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class TwsSlider extends View {
    /**
     * The progress text and colour are drawn on the filled part left of the thumb, and the
     * background text and colour on the free part right of it.
     */
    private int progressTextColor, backgroundTextColor, thumbForegroundColor;
    private int progressTextSize, backgroundTextSize;
    private String progressText, backgroundText, accessibilityText;
    private Paint thumbTextPaint, progressPaint, backgroundPaint, shadowPaint;
    /**
     * bounds is the padded drawing area set in onSizeChanged; textBounds is scratch space reused
     * when measuring text in onMeasure.
     */
    private Rect textBounds, bounds;
    private int componentGap;
    private Drawable progressBackground, sliderBackground, thumbBackground;
    private Drawable thumbImage;
    /**
     * Upper limit applied to the measured width; a float so it can default to Float.MAX_VALUE,
     * which casts to Integer.MAX_VALUE and so leaves the width unlimited.
     */
    private float maxWidth;
    /**
     * Horizontal centre of the thumb in view pixels, kept between thumbWidth/2 and getWidth() -
     * thumbWidth/2 by dragging.
     */
    private int thumbX;
    /**
     * Equal to the view height once onSizeChanged has run; 0 before that.
     */
    private int thumbWidth;
    private boolean dragging = false;
    /**
     * Last x seen while dragging; each move adds only the distance since the previous event.
     */
    private float touchStartX;
    private boolean accessibilityMode = false;
    private ValueAnimator thumbAnimator = null;
    private OnSubmitListener submitListener = null;
    /**
     * SRC_ATOP keeps the thumb's shape and tints it, showing the pressed state of the
     * accessibility button.
     */
    private PorterDuffColorFilter grayFilter = new PorterDuffColorFilter(ResourceLookup.getColor(AppResources.ColorRes.DARKER_15), PorterDuff.Mode.SRC_ATOP);
    private Bitmap shadowBitmap;

    public TwsSlider(Context context) {
        super(context);
        textBounds = new Rect();
        componentGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.component_gap);
        // Overwritten by initAttributes, which reads the attribute with Float.MAX_VALUE as its
        // default.
        maxWidth = Integer.MAX_VALUE;
        initAttributes(context, null);
    }

    public TwsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        componentGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.component_gap);
        maxWidth = Integer.MAX_VALUE;
        initAttributes(context, attrs);
    }

    public TwsSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textBounds = new Rect();
        componentGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.component_gap);
        maxWidth = Integer.MAX_VALUE;
        initAttributes(context, attrs);
    }

    public void setProgressText(String text) {
        progressText = text;
        requestLayout();
        invalidate();
    }

    public void setBackgroundText(String text) {
        backgroundText = text;
        requestLayout();
        invalidate();
    }
    
    public void setAccessibilityText(String text) {
        accessibilityText = text;
        requestLayout();
        invalidate();
    }

    public void setBackgroundTextColor(int color) {
        backgroundTextColor = color;
        backgroundPaint.setColor(backgroundTextColor);
        requestLayout();
        invalidate();
    }
    
    public void setThumbBackground(Drawable thumbBackground) {
        // Before onSizeChanged thumbWidth is 0, so applyCornerRadius leaves the drawable as it is;
        // it is rounded later when the size is known.
        this.thumbBackground = applyCornerRadius(thumbBackground, thumbWidth);
        requestLayout();
        invalidate();
    }
    
    public void setSliderBackground(Drawable sliderBackground) {
        this.sliderBackground = applyCornerRadius(sliderBackground, thumbWidth);
        requestLayout();
        invalidate();
    }
    
    public void setAccessibilityMode(boolean accessibilityMode) {
        this.accessibilityMode = accessibilityMode;
        requestLayout();
        invalidate();
    }

    /**
     * Text on the free part of the track, asking to slide.
     */
    public void setPlaceholderText(String text) {
        setBackgroundText(text);
    }

    /**
     * Text on the part of the track the thumb has passed.
     */
    public void setHeaderText(String text) {
        setProgressText(text);
    }

    /**
     * A colour does not change the measured size, so only a redraw is requested here, unlike the
     * text setters.
     */
    public void setHeaderTextColor(int color) {
        progressTextColor = color;
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Text of the button shown in place of the slider in accessibility mode.
     */
    public void setDoneText(String text) {
        setAccessibilityText(text);
    }

    public void setTrackDrawable(Drawable drawable) {
        setSliderBackground(drawable);
    }

    public void setSliderProgressDrawable(Drawable drawable) {
        // rounded with the current height, like the other backgrounds in onSizeChanged
        progressBackground = applyCornerRadius(drawable, getHeight());
        invalidate();
    }

    /**
     * True shows the slider to drag; false shows a button to tap instead.
     */
    public void setSliderEnabled(boolean enabled) {
        setAccessibilityMode(!enabled);
    }

    /**
     * Shows again a slider that hide() hid; one the screen left out (GONE) stays out.
     */
    public void show() {
        resetThumbToStart();
        if (getVisibility() == INVISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE, not GONE, so the view keeps its space and show() can tell it was hidden
     * here.
     */
    public void hide() {
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Attributes missing from attrs fall back to the defaults given in each getter below.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.StyleableIds.TwsSlider, 0, 0);

        try {
            CharSequence progressTextCharSeq = a.getText(AppResources.StyleableIds.TwsSlider_progressText);
            progressText = progressTextCharSeq != null ? progressTextCharSeq.toString() : "";
            CharSequence backgroundTextCharSeq = a.getText(AppResources.StyleableIds.TwsSlider_backgroundText);
            backgroundText = backgroundTextCharSeq != null ? backgroundTextCharSeq.toString() : "";
            CharSequence accessibilityTextCharSeq = a.getText(AppResources.StyleableIds.TwsSlider_accessibilityText);
            accessibilityText = accessibilityTextCharSeq != null ? accessibilityTextCharSeq.toString() : "";            
            int defColor = ResourceLookup.getColor(AppResources.ColorRes.WHITE);
            progressTextColor = a.getColor(AppResources.StyleableIds.TwsSlider_progressTextColor, defColor);
            backgroundTextColor = a.getColor(AppResources.StyleableIds.TwsSlider_backgroundTextColor, defColor);
            thumbForegroundColor = a.getColor(AppResources.StyleableIds.TwsSlider_thumbForegroundColor, defColor);
            float defTextSize = ResourceLookup.getDimension(AppResources.DimenRes.tws_slider_default_text);
            progressTextSize = ( int ) a.getDimension(AppResources.StyleableIds.TwsSlider_progressTextSize, defTextSize);
            backgroundTextSize = ( int ) a.getDimension(AppResources.StyleableIds.TwsSlider_backgroundTextSize, defTextSize);            
            thumbBackground = a.getDrawable(AppResources.StyleableIds.TwsSlider_thumbBackground);
            if (thumbBackground == null) {
                thumbBackground = new ColorDrawable(ResourceLookup.getColor(AppResources.ColorRes.BLACK));
            }
            // 0, also the default, selects the chevron and 1 the cross; any other value sets no
            // thumb image.
            switch (a.getInt(AppResources.StyleableIds.TwsSlider_thumbImage, 0)) {
                case 0:
                    thumbImage = new ChevronDrawable(thumbForegroundColor);
                    break;
                case 1:
                    thumbImage = new CrossDrawable(thumbForegroundColor);
                    break;
            }
            progressBackground = a.getDrawable(AppResources.StyleableIds.TwsSlider_progressBackground);
            if (progressBackground == null) {
                progressBackground = new ColorDrawable(ResourceLookup.getColor(AppResources.ColorRes.GRAY));
            }
            sliderBackground = a.getDrawable(AppResources.StyleableIds.TwsSlider_sliderBackground);
            if (sliderBackground == null) {
                sliderBackground = new ColorDrawable(ResourceLookup.getColor(AppResources.ColorRes.MED_GRAY));
            }
            // Default Float.MAX_VALUE means no width limit unless the layout sets the attribute.
            maxWidth = a.getDimension(AppResources.StyleableIds.TwsSlider_maximumWidth, Float.MAX_VALUE);
            accessibilityMode = a.getBoolean(AppResources.StyleableIds.TwsSlider_accessibilityMode, false);
            shadowPaint = new Paint();
        } finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
        }

        progressPaint = new Paint();
        progressPaint.setTextSize(progressTextSize);
        progressPaint.setColor(progressTextColor);
        progressPaint.setTextAlign(Paint.Align.CENTER);
        progressPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setTextSize(backgroundTextSize);
        backgroundPaint.setColor(backgroundTextColor);
        backgroundPaint.setTextAlign(Paint.Align.CENTER);
        backgroundPaint.setAntiAlias(true);

        // Uses backgroundTextSize, so the accessibility button's text has the same size as the
        // prompt text.
        thumbTextPaint = new Paint();
        thumbTextPaint.setTextSize(backgroundTextSize);
        thumbTextPaint.setColor(thumbForegroundColor);
        thumbTextPaint.setTextAlign(Paint.Align.CENTER);
        thumbTextPaint.setAntiAlias(true);

        bounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = 0;
        int minh = 0;

        if (LogUtils.isNotEmpty((CharSequence) progressText)) {
            progressPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            // Makes room for the text plus one text height on each side; minh is three text
            // heights. For text bounds of 100x20 this gives minw 140 and minh 60.
            minw = ( textBounds.height() * 2 ) + textBounds.width();
            minh = textBounds.height() * 3;
        }

        if (LogUtils.isNotEmpty((CharSequence) backgroundText)) {
            backgroundPaint.getTextBounds(backgroundText, 0, backgroundText.length(), textBounds);
            minw = Math.max(( textBounds.height() * 2 ) + textBounds.width(), minw);
            minh = Math.max(textBounds.height() * 3, minh);
        }

        // Adds room for a thumb as wide as the minimum height; with the 140 by 60 example the
        // minimum width becomes 200.
        minw += minh;

        int w = Math.max(minw, getSuggestedMinimumWidth());
        int h = Math.max(minh, getSuggestedMinimumHeight());

        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);
        // The limit is applied after resolveSize, so it caps even an exact size the parent asks
        // for.
        w = Math.min(w, ( int ) maxWidth);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (accessibilityMode) {
            thumbBackground.setBounds(bounds);
            thumbBackground.draw(canvas);

            // Subtracting half of descent plus ascent centres the glyphs vertically on centerY;
            // backgroundPaint's metrics match thumbTextPaint because both use backgroundTextSize.
            canvas.drawText(accessibilityText, bounds.centerX(), 
                    bounds.centerY() - ((backgroundPaint.descent() + backgroundPaint.ascent()) / 2), thumbTextPaint);
        } else {

            sliderBackground.setBounds(bounds);
            sliderBackground.draw(canvas);

            // Shrinks the prompt text to fit the track minus the thumb; it is centred half a thumb
            // to the right, in the free part right of the start position.
            ViewUtils.fitTextToWidth(backgroundPaint, backgroundText, bounds.width() - thumbWidth, 1);
            canvas.drawText(backgroundText, bounds.centerX() + thumbWidth/2, 
                    bounds.centerY() - (backgroundPaint.descent() + backgroundPaint.ascent()) / 2, backgroundPaint);

            // The clip limits the progress fill and its text to the area left of the thumb centre,
            // so the fill appears to follow the thumb; restore removes the clip before the shadows
            // and thumb are drawn.
            canvas.save();
            canvas.clipRect(bounds.left, bounds.top, thumbX, bounds.bottom);
            progressBackground.setBounds(bounds);
            progressBackground.draw(canvas);

            ViewUtils.fitTextToWidth(progressPaint, progressText, bounds.width() - thumbWidth, 1);
            canvas.drawText(progressText, bounds.centerX() - thumbWidth/2, 
                    bounds.centerY() - (progressPaint.descent() + progressPaint.ascent()) / 2, progressPaint);

            canvas.restore();
            // Draws the shadow one componentGap left of the thumb only when that much track lies
            // to its left; the next check does the same on the right side.
            if (thumbX > thumbWidth/2 + componentGap) {
                canvas.drawBitmap(shadowBitmap, thumbX-componentGap-thumbWidth/2, bounds.top, shadowPaint);
            }
            if (thumbX < bounds.right - thumbWidth/2 -componentGap) {
                canvas.drawBitmap(shadowBitmap, thumbX+componentGap-thumbWidth/2, bounds.top, shadowPaint);
            }
            // The thumb is a square thumbWidth wide centred on thumbX, drawn last so it covers the
            // fill edge and the shadows.
            thumbBackground.setBounds(thumbX - (thumbWidth/2), bounds.top, thumbX + (thumbWidth/2), bounds.bottom);
            thumbBackground.draw(canvas);            

            // The image takes half the thumb's width, centred on thumbX and bounds.centerY().
            thumbImage.setBounds(thumbX - (thumbWidth/4), bounds.centerY() + thumbWidth/8, 
                    thumbX + (thumbWidth/4), bounds.centerY() - thumbWidth/8);    
            thumbImage.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Padding shrinks the drawing area, but thumbWidth below uses the full height h.
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        // A corner radius of h/2 gives pill shaped ends; for h = 48 the radius is 24.
        sliderBackground = applyCornerRadius(sliderBackground, h);
        progressBackground = applyCornerRadius(progressBackground, h);
        thumbBackground = applyCornerRadius(thumbBackground, h);
        thumbWidth = h;
        // Moving the thumb back to the start on any resize keeps it inside the new track.
        thumbX = thumbWidth / 2;

        // Bitmap.createBitmap rejects a zero size, so no shadow is built while the height is 0.
        if (h > 0) {
            int x = h/2;
            int y = h/2;
            // Black fades to transparent over radius h/2 from the centre of an h by h bitmap; the
            // circle of radius h covers the whole bitmap, so every pixel takes the gradient.
            RadialGradient shadowGrad = new RadialGradient(x, y, h/2, new int[]{
                    ResourceLookup.getColor(AppResources.ColorRes.BLACK), 
                    ResourceLookup.getColor(android.R.color.transparent)}, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shadowGrad);
            shadowBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(shadowBitmap);
            c.drawCircle(x, y, h, shadowPaint);
        }
    }
    
    /**
     * A GradientDrawable is rounded in place; a ColorDrawable is replaced by a two stop gradient
     * of the same colour, since only GradientDrawable supports a corner radius here. Any other
     * drawable, or any call with h of 0 or less, returns the input unchanged.
     */
    private Drawable applyCornerRadius(Drawable background, int h) {
        if(h > 0) {
            if (background instanceof GradientDrawable) {
                (( GradientDrawable ) background).setCornerRadius(h/2);
            } else if (background instanceof ColorDrawable) {
                int c = ( ( ColorDrawable ) background ).getColor();
                background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{c, c});
                (( GradientDrawable ) background).setCornerRadius(h/2);
            }
        }
        return background;
    }

    /**
     * Draws an X as the two diagonals of a square centred in the bounds.
     */
    private class CrossDrawable extends ArrowDrawable {

        CrossDrawable(int c) {
            super(c);
        }

        @Override
        protected void buildPath(int l, int t, int r, int b, Path path) {
            int h = b - t;
            int w = r - l;
            int midx = l + w/2;
            int midy = t + h/2;
            // Half the shorter side, so the square fills that side; for bounds 24 by 12 it is 6,
            // giving a 12 by 12 square.
            int signlen = Math.min(h, w) / 2;
            Rect arrowRect = new Rect(midx - signlen, midy - signlen, midx + signlen,  midy + signlen);

            path.moveTo(arrowRect.left, arrowRect.top);
            path.lineTo(arrowRect.right, arrowRect.bottom);
            path.moveTo(arrowRect.right, arrowRect.top);
            path.lineTo(arrowRect.left, arrowRect.bottom);
        }
    }

    /**
     * Draws a dashed line that ends in an arrowhead at the right edge, built along the middle of
     * the bounds.
     */
    private class ChevronDrawable extends ArrowDrawable {

        ChevronDrawable(int c) {
            super(c);
        }

        @Override
        protected void buildPath(int l, int t, int r, int b, Path path) {
            // Both divisions are integer divisions done before the float conversion; for a width
            // of 48, ww is 4, giving dashes from 4 to 8, 12 to 16, 20 to 24 and 28 to 46 past l,
            // with the head starting at 36.
            float hh = (b-t)/2;
            int w = r - l;
            float ww = w / 12;
            path.moveTo(ww + l, hh + t);
            path.lineTo(2 * ww + l, hh + t);
            path.moveTo(3 * ww + l, hh + t);
            path.lineTo(4 * ww + l, hh + t);
            path.moveTo(5 * ww + l, hh + t);
            path.lineTo(6 * ww + l, hh + t);
            path.moveTo(7 * ww + l, hh + t);
            path.lineTo(r - 2, hh + t);
            path.moveTo(w/4 * 3 + l, t);
            path.lineTo(r, hh + t);
            path.lineTo(w/4 * 3 + l, b);
        }
    }
    
    /**
     * Base for the thumb images: a stroked path in one colour, rebuilt by the subclass each time
     * the bounds change.
     */
    private abstract class ArrowDrawable extends Drawable {
        
        private int arrowColor;
        private Path path;
        protected Paint strokePaint;
        
        ArrowDrawable(int c) {
            arrowColor = c;
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(ResourceLookup.getDimensionPixels(AppResources.DimenRes.tws_slider_arrow_thickness));
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(arrowColor);
        }

        /**
         * The path exists only after setBounds has run at least once, so setBounds must come
         * before draw.
         */
        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, strokePaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }
        
        @Override
        public void setBounds(int l, int t, int r, int b) {
            super.setBounds(l, t, r, b);
            if (path != null) {
                // Reuses the same Path, clearing it with rewind, instead of allocating one on each
                // setBounds.
                path.rewind();
            } else {
                path = new Path();
            }
            buildPath(l, t, r, b, path);
        }

        protected abstract void buildPath(int l, int t, int r, int b, Path path);        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view neither drags nor submits; the event gets the default View handling.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        float touchx = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (accessibilityMode) {
                    thumbBackground.setColorFilter(grayFilter);
                    invalidate();
                } else {
                    // A drag starts only when the touch lands inside the thumb's horizontal span;
                    // touches elsewhere on the track are consumed but change nothing.
                    if(touchx >= thumbX-(thumbWidth/2) && touchx <= thumbX+(thumbWidth/2)) {
                        // Cancelling a running return or finish animation lets the user grab the
                        // thumb while it moves.
                        if(thumbAnimator != null) {
                            thumbAnimator.cancel();
                        }
                        dragging = true;
                        touchStartX = touchx;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(dragging) {
                    float dx = touchx - touchStartX;
                    touchStartX = touchx;
                    // Clamps the thumb centre so the thumb stays inside the view; for a width of
                    // 300 and a thumb of 48 the range is 24 to 276.
                    thumbX = ( int ) Math.min(Math.max(thumbX + dx, thumbWidth/2), getWidth() - (thumbWidth/2));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (accessibilityMode) {
                    thumbBackground.setColorFilter(null);
                    invalidate();
                    Rect viewRect = new Rect();
                    getHitRect(viewRect);
                    // getHitRect is in parent coordinates, so the touch point is shifted by getX()
                    // and getY() before the check; a release outside the view, or ACTION_CANCEL,
                    // only clears the pressed tint.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && viewRect.contains(( int ) (event.getX() + getX()), ( int ) (event.getY() + getY())) && submitListener != null) {
                        submitListener.onCancel(TwsSlider.this);
                    }
                    return super.onTouchEvent(event);
                } else {
                    if(dragging) {
                        dragging = false;
                        // Only an ACTION_UP past 90 percent of the end position finishes; with an
                        // end of 276 the thumb must pass 248.4, and a cancelled gesture always
                        // springs back.
                        if(event.getAction() == MotionEvent.ACTION_UP && thumbX > (getWidth() - thumbWidth/2) * 0.9) {
                            // One millisecond per two pixels left; from 260 to 276 the animation
                            // takes 8 ms.
                            int duration = (getWidth() - thumbWidth/2 - thumbX) / 2;
                            thumbAnimator = createThumbAnimator(thumbX, getWidth() - thumbWidth/2, duration);
                            thumbAnimator.addListener(new AnimatorListenerAdapter() {
                
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // onAnimationEnd also runs after cancel(), so onSubmit fires
                                    // only if the thumb really got within 10 pixels of the end,
                                    // not when a new drag stopped the animation.
                                    if (thumbX > (getWidth() - thumbWidth/2) - 10 && submitListener != null) {
                                        submitListener.onSubmit(TwsSlider.this);
                                    }
                                }
                
                            });
                            thumbAnimator.start();
                        } else {
                            // Same rate for the return trip; from 100 back to 24 takes 38 ms.
                            int duration = (thumbX - thumbWidth/2) / 2;
                            thumbAnimator = createThumbAnimator(thumbX, thumbWidth/2, duration);
                            thumbAnimator.start();
                        }
                    }
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        // Returning true for ACTION_DOWN keeps the following move and up events coming to this
        // view.
        return true;
    }
    
    private ValueAnimator createThumbAnimator(int thumbFrom, int thumbTo, long duration) {
        // Each frame writes the animated value to thumbX and redraws, so onDraw places the fill
        // and thumb from the moving value.
        ValueAnimator animator = ValueAnimator.ofInt(thumbFrom, thumbTo);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer t = (Integer) animation.getAnimatedValue();
                thumbX = t;
                invalidate();
            }
            
        });
        return animator;
    }
    
    public void setOnSubmitListener(OnSubmitListener l) {
        submitListener = l;
    }
    
    public void resetThumbToStart() {
        thumbX = thumbWidth / 2;
        invalidate();
    }
    
    public void moveThumbToEnd() {
        // Uses the current width, so before layout has run the value is not the real end position.
        thumbX = getWidth() - thumbWidth/2;
        invalidate();
    }

    public static interface OnSubmitListener {
        
        void onSubmit(View v);
        
        void onCancel(View v);
    }
}
