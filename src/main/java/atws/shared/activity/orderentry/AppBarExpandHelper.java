/*
 * Collapses an app bar, then asks the focused view's parents to scroll so a rectangle covering
 * that view and the target view's height is on screen.
 */
package atws.shared.activity.orderentry;

import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.view.View;

public class AppBarExpandHelper {
    private final AppBarLayout appBarLayout;
    private final View targetView;

    public AppBarExpandHelper(AppBarLayout appBarLayout, View targetView) {
        this.appBarLayout = appBarLayout;
        this.targetView = targetView;
    }

    public boolean expandAndRequestRect(View focusedChild) {
        final Rect childRect = new Rect();
        focusedChild.getDrawingRect(childRect);
        // The rectangle grows downward by the target's height: a 100px-tall child and a 48px
        // target give a 148px-tall request.
        childRect.bottom += targetView.getHeight();

        appBarLayout.setExpanded(false);
        return focusedChild.requestRectangleOnScreen(childRect, false);
    }
}
