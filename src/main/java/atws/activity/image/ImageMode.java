package atws.activity.image;

/**
 * The image sets an image screen can show; the name of a set prefixes the names of its stored
 * images ("DEFAULT_0", "DEFAULT_1", ...).
 */
public enum ImageMode {
    DEFAULT
}
