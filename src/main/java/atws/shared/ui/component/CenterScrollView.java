/*
 * ScrollView that scrolls to the top, middle or bottom on the first layout that has a child.
 * setAlignment chooses the position, and resetScroll makes the next layout apply it again.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CenterScrollView extends ScrollView{
    private ScrollAlignment alignment = ScrollAlignment.CENTER;
    private boolean scrolled;

    public enum ScrollAlignment {
        TOP,
        CENTER,
        BOTTOM
    }

    public CenterScrollView(Context context) {
        super(context);
    }

    public CenterScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CenterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlignment(ScrollAlignment alignment) {
        this.alignment = alignment;
    }

    public void resetScroll() {
        scrolled = false;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag limits the jump to one layout, so later layouts do not undo the user's
        // scrolling.
        if (!scrolled && getChildAt(0) != null) {
            scrolled = true;
            switch (alignment) {
                case TOP:
                    scrollTo(0, 0);
                    break;
                case CENTER:
                    // ScrollView.scrollTo clamps to the largest valid offset. Example: content 800
                    // px taller than the view clamps to 800, then halving gives 400, the middle.
                    scrollTo(0, 2000);  // move to the end
                    scrollTo(0, getScrollY() / 2);
                    break;
                case BOTTOM:
                    scrollTo(0, 2000);
                    break;
                default:
                    break;
            }
        }
    }
}
