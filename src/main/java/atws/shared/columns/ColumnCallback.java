package atws.shared.columns;

import atws.shared.activity.optionchain.AttrColorResolver;
import atws.shared.activity.optionchain.OptionChainColors;

/**
 * Receives notifications when a flag of the column changes, and the colours to draw with.
 */
public interface ColumnCallback {
    void onFlagChanged(Flag aFlag);

    /**
     * Theme colours of the table the column is shown in.
     */
    void setColorResolver(AttrColorResolver colorResolver);

    /**
     * Colours of the option chain the column is shown in.
     */
    void setColorProvider(OptionChainColors colorProvider);
}
