/*
 * Edit text that shrinks its font so the hint fits the width while the field is empty, and returns
 * to the original size once text is entered. Text and focus changes request a layout so that
 * onMeasure runs again and applies the right size.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.ViewUtils;

/**
 * Edit text that fits its hint text to the available width while the field is empty.
 */

@SuppressWarnings("UnusedDeclaration")
public class ScaledWatermarkEditText extends AppCompatEditText {

    /**
     * 0 means not captured yet; the first measure stores the starting text size.
     */
    private float baseTextSize;
    /**
     * Passed as the last argument to ViewUtils.fitText when fitting the hint.
     */
    private float hintTextSize = 7;

    public ScaledWatermarkEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScaledWatermarkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ScaledWatermarkEditText(Context context) {
        super(context);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the initial text size and restore it before each measure
        if (baseTextSize == 0) {
            baseTextSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(baseTextSize);
        }
        //if hint is visible we try to fit it
        if (getText().length() == 0) {
            int containingWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            if (!isInEditMode()) {
                // For a width spec of 300 with 10 pixels of padding on each side, the hint is
                // fitted into 280.
                int size = containingWidth - getPaddingLeft() - getPaddingRight();
                ViewUtils.fitText(this, getHint(), size, hintTextSize);
            }
        }
        // The size is set before super.onMeasure so that the measured height reflects the fitted
        // hint.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
