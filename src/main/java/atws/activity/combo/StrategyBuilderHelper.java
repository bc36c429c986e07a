/*
 * Switches a help link between two texts by how many legs are selected: the plain help text while
 * none are, and an HTML hint once any are. Clicking the link forwards to the given listener with
 * the link as the view.
 */
package atws.activity.combo;

import android.view.View;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.ViewUtils;

public class StrategyBuilderHelper {
    private final LinkTextView helpLink;
    private final CharSequence helpText = ResourceLookup.getString(R.string.STRATEGY_BUILDER_HELP_1);
    private final CharSequence helpHintText = ViewUtils.fromHtml(ResourceLookup.getString(R.string.STRATEGY_BUILDER_HELP_2));
    private boolean showingHelp;

    public StrategyBuilderHelper(LinkTextView link, final View.OnClickListener listener) {
        helpLink = link;
        helpLink.setText(helpText);
        helpLink.setClickAction(new Runnable() {
            @Override
            public void run() {
                listener.onClick(helpLink);
            }
        }, true);
        showingHelp = true;
    }

    public void onSelectionCountChanged(int selectionLength) {
        // Zero or negative counts mean no selection. The text changes only when that state flips,
        // so going from 2 legs to 3 sets nothing.
        boolean entry = selectionLength <= 0;
        if (showingHelp != entry) {
            showingHelp = entry;
            if (showingHelp) {
                helpLink.setText(helpText);
            } else {
                helpLink.setText(helpHintText);
            }
        }
    }
}
