/*
 * LinearLayout that finds its fixed_column_shadow child when attached and shows or hides it
 * through ViewUtils.setShadowVisible whenever onStateChanged is called.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

/**
 * LinearLayout which toggles the visibility of its fixed column shadow view.
 */
public class FixedColumnsHeaderLayout extends LinearLayout implements OnStateChangedListener {

    private View shadowView;

    public FixedColumnsHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnsHeaderLayout(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before attachment, or when no such child exists, onStateChanged has nothing to update.
        shadowView = findViewById(AppResources.ViewIds.fixed_column_shadow);
    }

    @Override
    public void onStateChanged(boolean stateChanged) {
        if (shadowView != null) {
            ViewUtils.setShadowVisible(shadowView, stateChanged);
        }
    }

}
