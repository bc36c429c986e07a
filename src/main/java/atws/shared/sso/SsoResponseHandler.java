/*
 * Turns the SAX events of an SSO reply into one Properties map that sendSsoRequest reads by key. A
 * Challenge element supplies Challenge and a Token element supplies URL; Session attributes are
 * copied as they are, and ERROR or unrecognised elements set ERROR.
 */
package atws.shared.sso;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SSO response handler.
 */
public class SsoResponseHandler extends DefaultHandler {
    private Properties result = new Properties();

    /**
     * Getter of properties
     */
    public Properties getResult() {
        return result;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        if ("Challenge".equals(localName)) {
            final String value = attributes.getValue("value");
            if (value != null) {
                result.put("Challenge", value);
            } else {
                result.put("ERROR", "Missing challenge");
            }
        } else if ("Token".equals(localName)) {
            final String value = attributes.getValue("value");
            if (value != null) {
                result.put("URL", value);
            } else {
                result.put("ERROR", "Missing URL for WEB access");
            }
        } else if ("Session".equals(localName)) {
            copyAttributes(result, attributes);
        } else if ("ERROR".equals(localName)) {
            final String value = attributes.getValue("type");
            result.put("ERROR", value == null ? "unknown" : value);
        } else {
            result.setProperty("ERROR", "Unknown response: " + localName);
            // Attributes of an unrecognised element are kept as well, stored under their qualified
            // names.
            copyAttributes(result, attributes);
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        final String text = new String(ch, start, length);
        final String oldText = result.getProperty("ERROR");
        // Each text chunk the parser reports is appended to ERROR with a space between chunks:
        // "bad" and then "user" give "bad user".
        result.setProperty("ERROR", (oldText != null) ? oldText + " " + text : text);
    }

    /**
     * Copy attrs
     */
    private static void copyAttributes(final Properties props, final Attributes attrs) {
        final int size = attrs.getLength();
        for (int ii = 0; ii < size; ii++) {
            props.setProperty(attrs.getQName(ii), attrs.getValue(ii));
        }
    }
}
