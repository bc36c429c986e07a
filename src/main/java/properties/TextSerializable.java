/*
 * Contract for objects that can write their state as one string.
 */
package properties;

public interface TextSerializable {
    String serialize();
}
