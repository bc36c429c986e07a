package atws.shared.ui.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LinkTextView extends AppCompatTextView {
    /**
     * Link touch behaviour is delegated to this handler, which is bound to this view.
     */
    private final LinkTouchHandler linkHandler = new LinkTouchHandler(this);

    public void setOnLinkClick(Runnable runnable, boolean startListening) {
        linkHandler.setOnLinkClick(runnable, startListening);
    }

    public void setSaveLastUrl(boolean saveLastUrl) {
        linkHandler.setSaveLastUrl(saveLastUrl);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context) {
        super(context);
    }

    public void applyNoUnderline() {
        linkHandler.applyNoUnderline();
    }
}
