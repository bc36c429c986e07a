package atws.shared.activity.combo;

import atws.shared.activity.optionchain.AttrColorResolver;
import atws.shared.activity.optionchain.ColorResolver;

/**
 * What an option chain cell needs from its chain: the theme colors, asked for by attribute.
 */
public interface OptionChainContext extends AttrColorResolver, ColorResolver {

    @Override
    default int resolveAttr(int attrId) {
        return getColor(attrId);
    }
}
