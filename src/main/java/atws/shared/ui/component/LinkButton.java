/*
 * Button drawn by NewButton with an optional right-pointing chevron near its right edge, turned on
 * by the draw_chevron style attribute. The text area is narrowed by half the button height so that
 * fitted text leaves room for the chevron.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

public class LinkButton extends NewButton {
    private final ChevronDrawable chevronDrawable = new ChevronDrawable();
    /**
     * Set by readAttributes, which runs inside the NewButton constructor before this class's field
     * initializers. Giving this field an initializer would overwrite the attribute value.
     */
    private boolean showChevron;

    public LinkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkButton(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super.onDraw must run first because it stores the canvas that drawChevron gets from
        // getCanvas.
        if (showChevron) {
            drawChevron();
        }
    }

    private void drawChevron() {
        // For a 200 by 50 button, the padding is 10 and the center is (175, 25), so the chevron
        // fills 165..185 horizontally and 15..35 vertically. Its color is the enabled or disabled
        // foreground color.
        final int chevronPadding = Math.round(getHeight() / 5);
        final int x = Math.round(getWidth() - getHeight() / 2);
        final int y = Math.round(getHeight() / 2);
        if (isEnabled()) {
            chevronDrawable.setColor(getMainColor());
        } else {
            chevronDrawable.setColor(getDisabledForegroundColor());
        }
        chevronDrawable.setDirection(ChevronDrawable.Direction.RIGHT);
        chevronDrawable.setBounds(x - chevronPadding, y - chevronPadding, x + chevronPadding, y + chevronPadding);
        chevronDrawable.draw(getCanvas());
    }

    @Override
    protected void updateTextLayout(int width, int height) {
        // keep the initial text size and restore it on later calls
        if (getTextSizeBase() == 0) {
            setTextSizeBase(getPaint().getTextSize());
        } else {
            getPaint().setTextSize(getTextSizeBase());
        }
        // Half the height is reserved on the right whether or not the chevron is shown.
        setTextWidth(width - Math.round(height / 2));
        if (!isInEditMode()) {
            ViewUtils.fitText(this, getText(), getTextWidth(), (int) getMinTextSize(), getMaxLines());
        }
    }

    @Override
    protected void readAttributes(TypedArray typedArray) {
        super.readAttributes(typedArray);
        showChevron = typedArray.getBoolean(AppResources.StyleableIds.NewButton_draw_chevron, false);
    }
}
