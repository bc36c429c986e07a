package atws.shared.activity.optionchain;

/**
 * Color source for option chain cells: a ColorResolver that also answers side-specific colors by id.
 */
public interface OptionChainColors extends ColorResolver {

    default int getColor(int colorId) {
        return resolveColor(colorId);
    }
}
