package atws.shared.activity.optionchain;

/**
 * Resolves theme attributes (R.attr / AppResources.ColorIds) to color values for option chain cells.
 */
public interface ColorResolver {

    /**
     * @return the color the current theme gives the attribute.
     */
    int resolveAttr(int attrId);

    /**
     * Color ids passed here are theme attributes too, so they resolve the same way.
     */
    default int resolveColor(int colorId) {
        return resolveAttr(colorId);
    }
}
