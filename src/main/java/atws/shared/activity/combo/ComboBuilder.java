package atws.shared.activity.combo;

import android.view.View;

import atws.shared.activity.optionchain.ComboLegsSection;
import atws.shared.activity.optionchain.ComboPresenter;

/**
 * The strategy builder panel of the option chain screen: the combo legs section shown in the
 * bottom sheet, with the add-to-watchlist and order buttons enabled once two legs are picked.
 */
public class ComboBuilder extends ComboLegsSection {

    public ComboBuilder(View bottomSheet, View addWatchlistLegButton, View orderLegButton, ComboPresenter presenter) {
        super(bottomSheet, addWatchlistLegButton, orderLegButton, presenter);
    }
}
