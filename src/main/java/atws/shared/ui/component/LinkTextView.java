package atws.shared.ui.component;

import android.graphics.Paint;
import android.view.View;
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

    /**
     * A tap on a link of the text runs the action in place of opening the link.
     */
    public void setLinkAction(Runnable action) {
        setLinkAction(action, true);
    }

    /**
     * A tap on a link runs the action; with consumeClick false the link opens too.
     */
    public void setLinkAction(Runnable action, boolean consumeClick) {
        linkHandler.setOnLinkClick(action, consumeClick);
    }

    /**
     * A tap anywhere on the view runs the action.
     */
    public void setClickAction(Runnable action) {
        setClickAction(action, true);
    }

    /**
     * A tap anywhere on the view runs the action; highlighted shows the text as a link.
     */
    public void setClickAction(final Runnable action, boolean highlighted) {
        setOnClickListener(action == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        setHighlighted(highlighted);
    }

    /**
     * Underlines the text, as a link, or shows it plain.
     */
    public void setHighlighted(boolean highlighted) {
        setPaintFlags(highlighted ? getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Makes the links of the current text tappable and draws them without an underline.
     */
    public void setupLinks() {
        setLinksClickable(true);
        applyNoUnderline();
    }
}
