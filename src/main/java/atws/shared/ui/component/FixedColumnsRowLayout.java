/*
 * StatTrackingLayout that finds its fixed_column_shadow child when attached and toggles it through
 * ViewUtils.setShadowVisible on each onStateChanged call.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

public class FixedColumnsRowLayout extends StatTrackingLayout implements OnStateChangedListener {

    private View shadowView;

    public FixedColumnsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnsRowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Until this lookup succeeds, onStateChanged does nothing.
        shadowView = findViewById(AppResources.ViewIds.fixed_column_shadow);
    }

    @Override
    public void onStateChanged(boolean stateChanged) {
        if (shadowView != null) {
            ViewUtils.setShadowVisible(shadowView, stateChanged);
        }
    }

}
