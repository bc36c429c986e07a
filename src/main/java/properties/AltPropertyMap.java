/*
 * PropertyMap variant that parses and serializes with Strings.altSeparator instead of the default
 * separator.
 */
package properties;

import messages.Strings;

public class AltPropertyMap extends PropertyMap {

    public static final String altDefaultValue = Strings.altDefaultValue;
    public static final String altSeparator = Strings.altSeparator;

    @Override
    protected String getSeparator() {
        return altSeparator;
    }
}
