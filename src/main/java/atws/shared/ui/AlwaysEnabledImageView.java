package atws.shared.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that can not be disabled.
 */
public class AlwaysEnabledImageView extends AppCompatImageView {

    /**
     * Three constructors mirror the usual View constructors so the view can be built from code or
     * inflated from XML with or without a default style.
     */
    public AlwaysEnabledImageView(Context context) {
        super(context);
    }

    public AlwaysEnabledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlwaysEnabledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Ignore the setEnabled call so that the view always stays enabled
    @Override
    public void setEnabled(boolean enabled) {}
}
