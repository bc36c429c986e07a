package atws.activity.base;

/**
 * A marked screen that reports whether its data has been loaded.
 */
public interface OcraHandler extends FlagAware {
}
