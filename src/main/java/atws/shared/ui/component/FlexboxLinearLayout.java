package atws.shared.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Linear layout which switches its orientation if its children's views don't fit into the available space.
 */
public class FlexboxLinearLayout extends LinearLayout {

    /**
     * Whether the orientation has been switched.
     */
    private boolean wrapped = false;

    /**
     * The maximum available size for children's views.
     * Applied for switching between vertical and horizontal orientation mode.
     */
    private int maxMeasured = 0;

    /**
     * The layout's children are assumed to use LinearLayout.LayoutParams; the measuring helpers
     * cast to that type.
     */
    public FlexboxLinearLayout(Context context) {
        super(context);
    }

    public FlexboxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexboxLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlexboxLinearLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Returns summary width of all children's views.
     */
    private int getChildrenMeasuredWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                width += child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            }
        }
        return width;
    }

    /**
     * Returns summary height of all children's views.
     */
    private int getChildrenMeasuredHeight() {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                height += child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            }
        }
        return height;
    }

    /**
     * Called to determine whether the current orientation mode needs to be switched because
     * all children's views can't fit into available space.
     *
     * @param widthMeasureSpec  measure spec to get available width.
     * @param heightMeasureSpec measure spec to get available height.
     */
    @SuppressLint("WrongCall")
    private void measureWrapped(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            // Reaching exactly the available width counts as not fitting and triggers the flip.
            if (getChildrenMeasuredWidth() >= MeasureSpec.getSize(widthMeasureSpec)) {
                // max available width updated
                maxMeasured = Math.max(maxMeasured, MeasureSpec.getSize(widthMeasureSpec));
                // orientation should be changed
                wrapped = true;
                setOrientation(LinearLayout.VERTICAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // all children's views fit into available space - reset the stored size
                maxMeasured = 0;
            }
        } else {
            if (getChildrenMeasuredHeight() >= MeasureSpec.getSize(heightMeasureSpec)) {
                // max available height updated
                maxMeasured = Math.max(maxMeasured, MeasureSpec.getSize(heightMeasureSpec));
                // orientation should be changed
                wrapped = true;
                setOrientation(LinearLayout.HORIZONTAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // all children's views fit into available space - reset the stored size
                maxMeasured = 0;
            }
        }
    }

    /**
     * Called to determine whether the main orientation mode needs to be changed compared to current.
     * <p/>
     * If available size increased respectively to the previously available size - define if orientation should be
     * changed.
     *
     * @param widthMeasureSpec  measure spec to get available width.
     * @param heightMeasureSpec measure spec to get available height.
     */
    @SuppressLint("WrongCall")
    private void measureUnwrapped(int widthMeasureSpec, int heightMeasureSpec) {
        int availableSpace;
        int orientation;
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            availableSpace = MeasureSpec.getSize(heightMeasureSpec);
            orientation = LinearLayout.VERTICAL;
        } else {
            availableSpace = MeasureSpec.getSize(widthMeasureSpec);
            orientation = LinearLayout.HORIZONTAL;
        }
        // Retries the original orientation only when the cross-axis space is larger than the
        // recorded size. For example, with maxMeasured=300 a width of 300 stays wrapped and a
        // width of 301 tries horizontal again.
        if (availableSpace > maxMeasured) {
            maxMeasured = availableSpace;
            // orientation might be changed
            wrapped = false;
            setOrientation(orientation);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // check if the orientation has to be switched again
            measureWrapped(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children need measured sizes before the fit checks below can sum them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (wrapped) {
            measureUnwrapped(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureWrapped(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
