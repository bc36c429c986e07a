package atws.shared.columns;

import atws.shared.activity.optionchain.AttrColorResolver;
import atws.shared.activity.optionchain.OptionChainColors;
import atws.shared.activity.optionchain.OptionChainColumn;

/**
 * Receives notifications when a column or a flag changes.
 */
public interface ColumnCallback {
    void onColumnChanged(OptionChainColumn aColumn);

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
