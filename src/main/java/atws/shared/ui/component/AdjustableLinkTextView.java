/*
 * AdjustableTextView that creates its LinkTouchHandler from a field initializer. createLinkHandler
 * therefore runs during construction, and an override runs before the subclass's own fields are
 * set.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.ui.table.AdjustableTextView;

public class AdjustableLinkTextView extends AdjustableTextView {

    private final LinkTouchHandler linkHandler = createLinkHandler();

    public AdjustableLinkTextView(Context context) {
        super(context);
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected LinkTouchHandler createLinkHandler() {
        return new LinkTouchHandler(this);
    }
}
