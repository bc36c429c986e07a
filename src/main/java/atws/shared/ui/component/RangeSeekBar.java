package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.math.BigDecimal;

import atws.shared.AppResources;

/**
 * Two-thumb range bar. Thumb positions are kept as fractions in 0..1 and turned into T only when
 * read. The value is snapped to the increment and built with the number type taken from the
 * minimum value.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    private T absoluteMin;
    private T absoluteMax;

    private T increment;

    private double absoluteMinDouble;
    private double absoluteMaxDouble;
    private NumberType numberType;

    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All thumb geometry scales from thumbWidth in 95ths. For example, a 95 px thumb gives a 58 px
     * body, a 37 px tip, a 78 px pointer height, a 19 px track thickness and a 41 px track side
     * inset.
     */
    private final int thumbWidth = getResources().getDimensionPixelSize(AppResources.DimenRes.seek_thumb_width);

    private final float pointerBodyWidth = thumbWidth * 58f / 95f;
    private final float pointerTipWidth = thumbWidth - pointerBodyWidth;
    private final float pointerHeight = thumbWidth * 78f / 95f;
    private final float trackVerticalInset = thumbWidth * 19f / 95f;
    private final float trackHorizontalInset = thumbWidth * 41f / 95f;

    private final float pointerHalfHeight = 0.5f * pointerHeight;
    private final float thumbHalfWidth = 0.5f * thumbWidth;

    private final static int TRACK_COLOR = Color.rgb(0xbf, 0xbf, 0xbf);
    private final static int SELECTED_TRACK_COLOR = Color.rgb(0x33, 0xb5, 0xe6);
    private final static int THUMB_GRADIENT_START = Color.rgb(0xaa, 0xaa, 0xaa);
    private final static int THUMB_GRADIENT_END = Color.rgb(0xf7, 0xf7, 0xf7);

    /**
     * Marks that no pointer is being tracked. Real pointer ids are compared against
     * activePointerId.
     */
    private static final int INVALID_POINTER_ID = 255;

    private int activePointerId = INVALID_POINTER_ID;

    /**
     * The setters keep 0 <= normalizedMin <= normalizedMax <= 1. onRestoreInstanceState writes
     * these fields directly without clamping.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;

    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private float touchX;
    private float touchOffset;

    private int touchSlop;
    private boolean dragging;

    /**
     * Creates a new RangeSeekBar.
     *
     * @param absoluteMinValue The minimum value of the selectable range.
     * @param absoluteMaxValue The maximum value of the selectable range.
     * @param step             range value step
     * @param context
     * @throws IllegalArgumentException Will be thrown if min/max value types are not one of
     *                                  Long, Double, Integer, Float, Short, Byte or BigDecimal.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T step, Context context) {
        super(context);
        init(absoluteMinValue, absoluteMaxValue, step);
    }

    /**
     * Creates a new RangeSeekBar.
     *
     * @param absoluteMinValue The minimum value of the selectable range.
     * @param absoluteMaxValue The maximum value of the selectable range.
     * @param step             range value step
     * @param context
     * @throws IllegalArgumentException Will be thrown if min/max value types are not one of
     *                                  Long, Double, Integer, Float, Short, Byte or BigDecimal.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T step, Context context, AttributeSet attrs) {
        super(context, attrs);
        init(absoluteMinValue, absoluteMaxValue, step);
    }

    private final void init(T absoluteMinValue, T absoluteMaxValue, T step) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        setRange(absoluteMinValue, absoluteMaxValue, step);
    }

    /**
     * Only the range changes; the normalized positions stay, so the selected values move with the
     * new range. The number type is taken from the min value alone, and step is divided by in
     * valueFromNormalized.
     */
    public void setRange(T absoluteMinValue, T absoluteMaxValue, T step) {
        this.increment = step;
        this.absoluteMin = absoluteMinValue;
        this.absoluteMax = absoluteMaxValue;
        absoluteMinDouble = absoluteMin.doubleValue();
        absoluteMaxDouble = absoluteMax.doubleValue();
        numberType = NumberType.fromNumber(absoluteMinValue);
    }

    public T getSelectedMinValue() {
        return valueFromNormalized(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return valueFromNormalized(normalizedMax);
    }

    /**
     * Initializes %SeekBar to select the minimum value given.
     *
     * @param value Value to which minimum handle's position must be set.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(normalize(value));
        }
    }

    /**
     * Initializes %SeekBar to select the maximum value given.
     *
     * @param value Value to which maximum handle's position must be set.
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(normalize(value));
        }
    }

    /**
     * This is called when the user has started touching this widget.
     */
    void startDragging() {
        dragging = true;
    }

    /**
     * This is called when the user either releases his touch or the touch is canceled.
     */
    void stopDragging() {
        dragging = false;
    }

    /**
     * Sets whether the %SeekBar should notify the listener callback while the user is still dragging a thumb. Default is false.
     *
     * @param notifyWhileDragging
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /**
     * Sets a listener to receive notifications of changes to the selected range.
     *
     * @param listener The listener to notify about changed selected value.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // The last pointer in the event becomes the tracked one. touchX is kept so the
                // drag threshold can be measured from it.
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                touchX = ev.getX(ev.findPointerIndex(activePointerId));

                pressedThumb = getThumbAt(touchX);
                // A touch on neither thumb goes to ImageView, and later MOVE events do nothing
                // because pressedThumb stays null.
                if (pressedThumb == null) {
                    touchOffset = 0f;
                    return super.onTouchEvent(ev);
                } else {
                    final float normalizedTouchValue = getNormalizedThumbValue(pressedThumb);
                    // The grab offset keeps the thumb from jumping to the finger. Touching 6 px
                    // right of the thumb point keeps that 6 px gap while dragging.
                    touchOffset = touchX - normalizedTouchValue;
                    setPressed(true);
                    invalidate();
                    startDragging();
                    trackTouchEvent(ev);
                    disallowParentIntercept();

                    notifyRangeChanged();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    // A thumb starts moving only once the finger passes touchSlop. Until then the
                    // parent may still take the gesture.
                    if (dragging) {
                        trackTouchEvent(ev);
                    } else {
                        // Scroll to follow the motion event
                        final int index = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(index);

                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            trackTouchEvent(ev);
                            disallowParentIntercept();
                        }
                    }
                    // With notifyWhileDragging, the listener fires on every move while a thumb is
                    // held, even before the slop is crossed.
                    if (notifyWhileDragging) {
                        notifyRangeChanged();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    trackTouchEvent(ev);
                    stopDragging();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold should
                    // be interpreted as a tap-seek to that location.
                    startDragging();
                    trackTouchEvent(ev);
                    stopDragging();
                }
                // UP clears the pressed thumb and notifies the listener even if nothing moved.
                pressedThumb = null;
                invalidate();
                notifyRangeChanged();
                break;
            // The newest pointer takes over tracking. touchOffset from the first touch is kept.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getPointerCount() - 1;
                touchX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();

                // Cancel also notifies, with the values as they stand.
                notifyRangeChanged();
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    protected void notifyRangeChanged() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private final void onSecondaryPointerUp(MotionEvent ev) {
        // This is the index of the pointer going up. If it was the tracked one, tracking passes to
        // index 0 or 1, whichever is the other.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            final int newPointerIndex;
            if (pointerIndex == 0) {
                newPointerIndex = 1;
            } else {
                newPointerIndex = 0;
            }

            touchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private final void trackTouchEvent(MotionEvent event) {
        final int index = event.findPointerIndex(activePointerId);
        // Subtracting the grab offset moves the thumb point rather than the finger position. The
        // setters clamp, so the min thumb cannot pass the max and the max cannot pass the min.
        final float x = event.getX(index) - touchOffset;
        double normalized = pixelToNormalized(x);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(normalized);
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(normalized);
        }
    }

    /**
     * Tries to make the parent views not intercept the touch event
     */
    private void disallowParentIntercept() {
        // Prevents the ScrollView/ViewPager from intercepting the touch event.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 100 px wide when the parent gives no size. The height is 8 px more than the pointer, and
        // a parent limit can only make it smaller.
        int width = 100;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = (int) (8 + pointerHeight);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        // The track is trackVerticalInset thick and centred vertically, with ends rounded by half
        // that thickness.
        final float top = (height - trackVerticalInset) / 2;
        final float bottom = (height + trackVerticalInset) / 2;
        final float radius = (bottom - top) / 2;

        final RectF backgroundTrackRect = new RectF(trackHorizontalInset, top, getWidth() - trackHorizontalInset, bottom);

        // draw empty slider
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRACK_COLOR);
        canvas.drawRoundRect(backgroundTrackRect, radius, radius, paint);

        // calculate thumbs drawing positions
        float minThumbPos = normalizedToPixel(normalizedMin);
        float maxThumbPos = normalizedToPixel(normalizedMax);

        // draw slider line selected by thumbs
        final RectF foregroundTrackRect = backgroundTrackRect;
        // The selected part reaches one radius past each thumb point.
        foregroundTrackRect.left = minThumbPos - radius;
        foregroundTrackRect.right = maxThumbPos + radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(SELECTED_TRACK_COLOR);
        canvas.drawRect(foregroundTrackRect, paint);

        final float heightMidPoint = height / 2f;

        drawThumb(minThumbPos, Thumb.MIN, canvas, heightMidPoint);
        drawThumb(maxThumbPos, Thumb.MAX, canvas, heightMidPoint);
    }

    private void drawThumb(final float normalizedCenter, final Thumb whichThumb, final Canvas canvas, final float heightMidPoint) {
        boolean selected = whichThumb.equals(pressedThumb);

        final boolean leftThumb = whichThumb.equals(Thumb.MIN);
        // Each thumb is an arrow whose tip sits at the thumb position. MIN extends to the left of
        // it and MAX to the right, so the two tips can meet.
        final float sharpX = leftThumb ? normalizedCenter - pointerTipWidth : normalizedCenter + pointerTipWidth;
        final float wideX = leftThumb ? normalizedCenter - thumbWidth : normalizedCenter + thumbWidth;
        final float topY = heightMidPoint - pointerHalfHeight;
        final float bottomY = heightMidPoint + pointerHalfHeight;

        final Path path = new Path();
        path.moveTo(normalizedCenter, heightMidPoint);
        path.lineTo(sharpX, topY);
        path.lineTo(wideX, topY);
        path.lineTo(wideX, bottomY);
        path.lineTo(sharpX, bottomY);
        path.close();

        paint.setStyle(Paint.Style.FILL);
        if (selected) {
            final Shader shader = new LinearGradient(0, topY, 0, bottomY, THUMB_GRADIENT_START, THUMB_GRADIENT_END, Shader.TileMode.MIRROR);
            paint.setShader(shader);
        } else {
            paint.setColor(Color.WHITE);
        }
        canvas.drawPath(path, paint);

        // The shader must be cleared before the outline, or the stroke would use the gradient.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(0x7c, 0x7c, 0x7c));
        canvas.drawPath(path, paint);
    }

    /**
     * Gets pixel offset of currently selected thumb center. It can be used to draw additional indicators near thumb.
     *
     * @return -1 if no thumb is selected otherwise returns center position of the selected thumb.
     */
    public float getSelectedThumbOffset() {
        float result = -1;
        if (pressedThumb != null) {
            final float normalizedCenter = getNormalizedThumbValue(pressedThumb);
            final boolean leftThumb = pressedThumb.equals(Thumb.MIN);
            // This returns the centre of the thumb body, tip plus half the body from the point.
            // With a 95 px thumb that is 37 + 29 = 66 px.
            final float halfTipWidth = pointerBodyWidth / 2f;
            final float offset = pointerTipWidth + halfTipWidth;
            result = normalizedCenter + (leftThumb ? -offset : offset);
        }
        return result;
    }

    /**
     * Gets current selected value of the thumb that was last moved.
     *
     * @return null if no thumb is selected otherwise returns current selected value of the thumb.
     */
    public T getSelectedThumbValue() {
        T value = null;
        if (Thumb.MIN.equals(pressedThumb)) {
            value = getSelectedMinValue();
        } else if (Thumb.MAX.equals(pressedThumb)) {
            value = getSelectedMaxValue();
        }

        return value;
    }

    /**
     * @return null if no thumb is selected. True for min thumb or false for max.
     */
    public Boolean getSelectedThumb() {
        Boolean value = null;
        if (Thumb.MIN.equals(pressedThumb)) {
            value = true;
        } else if (Thumb.MAX.equals(pressedThumb)) {
            value = false;
        }

        return value;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the normalized positions are saved. The range, step and listener come from whoever
        // creates the view.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param fx The x-coordinate of the touch event
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb getThumbAt(final float fx) {
        Thumb pressedThumb = null;
        // A direct hit on MIN wins over MAX.
        if (isTouchingThumb(fx, Thumb.MIN)) {
            pressedThumb = Thumb.MIN;
        } else if (isTouchingThumb(fx, Thumb.MAX)) {
            pressedThumb = Thumb.MAX;
        } else if (isNearThumb(fx, Thumb.MIN) && isNearThumb(fx, Thumb.MAX)) {
            final float xRatio = fx / getWidth();
            if (xRatio > 0.5) {
                pressedThumb = Thumb.MIN;
            } else {
                pressedThumb = Thumb.MAX;
            }
        } else if (isNearThumb(fx, Thumb.MIN)) {
            pressedThumb = Thumb.MIN;
        } else if (isNearThumb(fx, Thumb.MAX)) {
            pressedThumb = Thumb.MAX;
        }
        return pressedThumb;
    }

    /**
     * Decides if given x-coordinate is the center of the thumb.
     *
     * @param touchX     The x-coordinate of the touch event in screen space.
     * @param whichThumb Whether to check for the min or max thumb.
     * @return true if the coordinates are touching the center of the thumb, false otherwise.
     */
    private final boolean isTouchingThumb(float touchX, final Thumb whichThumb) {
        return isWithinThumbBounds(touchX, whichThumb, false);
    }

    /**
     * Decides if given x-coordinate is within the horizontal bounds of the thumb.
     *
     * @param touchX     The x-coordinate of the touch event in screen space.
     * @param whichThumb Whether to check for the min or max thumb.
     * @return true if the coordinates are touching the center of the thumb, false otherwise.
     */
    private final boolean isNearThumb(float touchX, final Thumb whichThumb) {
        return isWithinThumbBounds(touchX, whichThumb, true);
    }

    /**
     * Decides if given x-coordinate is within the horizontal bounds of the thumb, optionally adding some margins.
     * Adding margins make the best thumb decision for the case when thumbs are near.
     *
     * @param touchX      The x-coordinate of the touch event in screen space.
     * @param whichThumb  Whether to check for the min or max thumb.
     * @param withMargins Whether to make margins wide.
     * @return true if the coordinates are within the horizontal bounds of the thumb, false otherwise.
     */
    private final boolean isWithinThumbBounds(final float touchX, final Thumb whichThumb, final boolean withMargins) {
        float thumbCenter = getNormalizedThumbValue(whichThumb);
        final boolean leftThumb = whichThumb.equals(Thumb.MIN);
        // The body centre lies half a thumb width outward from the point. A direct hit is within
        // half a width of it, and near is within a full width. With a 40 px thumb at x=100, MIN
        // counts 60..100 as a hit and 40..120 as near.
        if (leftThumb) {
            thumbCenter -= thumbHalfWidth;
        } else {
            thumbCenter += thumbHalfWidth;
        }
        float delta = Math.abs(touchX - thumbCenter);
        final float distance = withMargins ? thumbWidth : thumbHalfWidth;

        return delta <= distance;
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Clamped into [0, normalizedMax] and then into [0, 1]. For example, 0.7 with max 0.5
        // gives 0.5, and -0.2 gives 0.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized max value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Clamped into [normalizedMin, 1]. For example, 0.2 with min 0.4 gives 0.4, and 1.3 gives
        // 1.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    protected float getNormalizedThumbValue(final Thumb whichThumb) {
        final double value = whichThumb.equals(Thumb.MIN) ? normalizedMin : normalizedMax;
        return normalizedToPixel(value);
    }

    @SuppressWarnings("unchecked")
    private T valueFromNormalized(final double normalized) {
        final double minVal = absoluteMinDouble;
        final double maxVal = absoluteMaxDouble;
        // The value snaps to the nearest multiple of increment counted from zero, not from the
        // minimum. For example, min 0, max 20, step 5 at 0.55 gives 11, which rounds to 2 steps
        // and so 10.
        final double value = minVal + (maxVal - minVal) * normalized;
        final double dIncrement = increment.doubleValue();
        final long multi = Math.round(value / dIncrement);
        final double newValue = multi * dIncrement;

        return (T) numberType.toNumber(newValue);
    }

    private double normalize(T value) {
        // When min equals max, everything maps to 0 instead of dividing by zero.
        return (0 == (absoluteMaxDouble - absoluteMinDouble)) ? 0 : (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
    }

    private float normalizedToPixel(final double normalizedCenter) {
        final float w = getWidth();
        // A thumbWidth margin is left on each side. For example, width 400 with a 40 px thumb puts
        // 0 at 40, 0.5 at 200 and 1 at 360.
        return (float) (thumbWidth + ((w - 2 * thumbWidth) * normalizedCenter));
    }

    private double pixelToNormalized(final float pixelValue) {
        double normalized = 0;
        final int w = getWidth();
        // Returns 0 until the view is wider than one thumb. Otherwise the result is clamped into
        // 0..1.
        if (w > thumbWidth) {
            normalized = Math.min(1d, Math.max(0d, (pixelValue - thumbWidth) / (w - 2 * thumbWidth)));
        }

        return normalized;
    }

    /**
     * Thumb constants (min and max).
     */
    private static enum Thumb {
        MIN, MAX
    }

    /**
     * Notified when the selected range changes.
     * @param <U>
     */
    public static interface OnRangeSeekBarChangeListener<U extends Number> {

        public void onRangeSeekBarValuesChanged(RangeSeekBar<U> bar, U minValue, U maxValue);
    }

    /**
     * Number types supported for the range values.
     */
    private static enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            // The type is decided from one sample value. A null value fails at getClass with
            // NullPointerException, not IllegalArgumentException.
            NumberType type;
            if (value instanceof Long) {
                type = NumberType.LONG;
            } else if (value instanceof Double) {
                type = NumberType.DOUBLE;
            } else if (value instanceof Integer) {
                type = NumberType.INTEGER;
            } else if (value instanceof Float) {
                type = NumberType.FLOAT;
            } else if (value instanceof Short) {
                type = NumberType.SHORT;
            } else if (value instanceof Byte) {
                type = NumberType.BYTE;
            } else if (value instanceof BigDecimal) {
                type = NumberType.BIG_DECIMAL;
            } else {
                throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
            }

            return type;
        }

        public Number toNumber(final double value) {
            Number number;

            switch (this) {
                case LONG:
                    // Narrowing casts truncate toward zero and can wrap for SHORT and BYTE.
                    // BigDecimal here keeps the double's exact binary value.
                    number = new Long((long) value);
                    break;
                case DOUBLE:
                    number = value;
                    break;
                case INTEGER:
                    number = new Integer((int) value);
                    break;
                case FLOAT:
                    number = new Float(value);
                    break;
                case SHORT:
                    number = new Short((short) value);
                    break;
                case BYTE:
                    number = new Byte((byte) value);
                    break;
                case BIG_DECIMAL:
                    number = new BigDecimal(value);
                    break;
                default:
                    // Should never happen: Number enum supports all Java primitive types.
                    throw new InstantiationError("can't convert " + this + " to a Number object");
            }

            return number;
        }
    }
}
