/*
 * Shows or hides a content view under a clickable header and swaps the expand and collapse buttons
 * to match. The constructor first runs the onInflate hook so a subclass can add views. It then
 * looks up the label, buttons, content, click container and focus target under the root, and
 * applies the initial state without moving focus. A click on the header container flips the state
 * through setExpanded, which also asks for deferred focus when expanding. setLocked removes that
 * click handler and hides the buttons until the header is unlocked.
 */
package atws.shared.ui;

import android.view.View;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.util.ViewUtils;

public class ExpandableHeader {
    private final View rootView;
    private final View expandButton;
    private final View collapseButton;
    private final View contentView;
    private final View focusView;
    private final View headerContainer;
    private final TextView headerLabel;

    private boolean expanded;

    public ExpandableHeader(
            View rootView,
            int contentId,
            int focusId,
            String headerLabel,
            boolean expanded) {
        this.rootView = rootView;

        // Runs before any lookup below, so views a subclass inflates here can be found. Subclass
        // field initializers have not run yet at this point.
        onInflate();

        // Unlike the container, this lookup is not null-checked, so the layout must contain
        // header_label.
        this.headerLabel = rootView.findViewById(R.id.header_label);
        this.headerLabel.setText(headerLabel);

        this.expandButton = rootView.findViewById(R.id.expand_button);
        this.collapseButton = rootView.findViewById(R.id.collapse_button);
        this.contentView = rootView.findViewById(contentId);
        this.headerContainer = rootView.findViewById(R.id.header_container);
        if (headerContainer != null) {
            headerContainer.setOnClickListener(toggleListener);
        }
        this.focusView = rootView.findViewById(focusId);

        // The initial state never requests focus.
        applyExpanded(expanded, false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    protected View getRootView() {
        return rootView;
    }

    protected void onInflate() {
    }

    private final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setExpanded(!expanded);
        }
    };

    public void setExpanded(boolean expanded) {
        applyExpanded(expanded, true);
    }

    public void applyExpanded(boolean expanded, boolean animate) {
        this.expanded = expanded;
        ViewUtils.setVisibleIf(expandButton, !expanded);
        ViewUtils.setVisibleIf(collapseButton, expanded);
        ViewUtils.setVisibleIf(contentView, expanded);
        // Focus moves only for an expand made through setExpanded. Collapsing and the
        // constructor's apply leave focus where it is.
        if (expanded && animate) {
            requestFocusDeferred();
        }
    }

    public void setVisible(boolean visible) {
        getRootView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Locking leaves the content visibility as it is. The collapse button becomes INVISIBLE and
     * keeps its layout space, while the expand button becomes GONE.
     */
    public void setLocked(boolean locked) {
        if (locked) {
            if (headerContainer != null) {
                headerContainer.setOnClickListener(null);
            }
            if (expandButton != null) {
                expandButton.setVisibility(View.GONE);
            }
            if (collapseButton != null) {
                collapseButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (headerContainer != null) {
                headerContainer.setOnClickListener(toggleListener);
            }
            ViewUtils.setVisibleIf(expandButton, !expanded);
            ViewUtils.setVisibleIf(collapseButton, expanded);
        }
    }

    public void requestFocusDeferred() {
        if (focusView != null) {
            // Posting delays the request until the view's message queue runs, after the visibility
            // changes made just before have been handled.
            focusView.post(new Runnable() {
                @Override
                public void run() {
                    focusView.requestFocus();
                }
            });
        }
    }
}
