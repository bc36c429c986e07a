/*
 * Switches the option chain's action button between an order action and a strategy action,
 * depending on how many legs are pending. The button keeps two click listeners and a flag for
 * single selection. Each setter stores its listener but attaches it at once only when it matches
 * the current mode. updateSelection flips the label, base color and active listener together.
 * Until the first updateSelection with exactly one leg, the button shows the strategy label and
 * runs in multi mode.
 */
package atws.activity.combo;

import android.view.View;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.NewButton;
import atws.shared.util.ViewUtils;

import optionchain.OptionChainSelectedLeg;

import java.util.List;

public class ComboActionButton {
    private final NewButton button;
    private final CharSequence strategyLabel;
    private final CharSequence orderLabel;
    private final int buyColor;
    private final int sellColor;
    private View.OnClickListener singleClickListener;
    private View.OnClickListener multiClickListener;
    private boolean singleSelection;

    public ComboActionButton(NewButton button) {
        strategyLabel = ResourceLookup.getString(R.string.STRATEGY);
        orderLabel = ResourceLookup.getString(R.string.ORDER);

        // Both colors are resolved once here from theme attributes of the button and reused on
        // every mode change.
        buyColor = ViewUtils.getAttrColor(button, R.attr.buy_blue_100);
        sellColor = ViewUtils.getAttrColor(button, R.attr.negative_red_100);

        this.button = button;
        this.button.setText(strategyLabel);
    }

    public void setSingleClickListener(View.OnClickListener singleClickListener) {
        this.singleClickListener = singleClickListener;
        if (singleSelection) {
            button.setOnClickListener(this.singleClickListener);
        }
    }

    public void setMultiClickListener(View.OnClickListener multiClickListener) {
        this.multiClickListener = multiClickListener;
        if (!singleSelection) {
            button.setOnClickListener(this.multiClickListener);
        }
    }

    public void updateSelection(List<OptionChainSelectedLeg> pendingItems) {
        // An empty list counts as multi, just like two or more legs. Label, color and listener are
        // rewritten only when the mode crosses the one-leg boundary.
        boolean tmpSingleSelection = pendingItems.size() == 1;
        if (singleSelection != tmpSingleSelection) {
            singleSelection = tmpSingleSelection;

            if (singleSelection) {
                button.setText(orderLabel);

                // Index 0 exists because single mode means exactly one pending leg. That leg's buy
                // or sell side picks the button color.
                OptionChainSelectedLeg selectedLeg = pendingItems.get(0);
                int baseColor = selectedLeg.isBuy() ? buyColor : sellColor;
                button.setBaseColor(baseColor);
                button.setOnClickListener(singleClickListener);
            } else {
                button.setText(strategyLabel);
                button.setBaseColor(buyColor);
                button.setOnClickListener(multiClickListener);
            }
        }
    }
}
