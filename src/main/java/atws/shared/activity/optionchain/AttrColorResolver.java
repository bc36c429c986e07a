package atws.shared.activity.optionchain;

/**
 * Gives option chain cells the color the theme resolves for an attribute.
 */
public interface AttrColorResolver {

    int getColor(int attr);
}
