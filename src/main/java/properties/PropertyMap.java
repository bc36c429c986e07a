/*
 * A FieldMap that loads from, and serializes to, a text of key=value entries joined by a
 * separator. getParser decides how entries are read, and getSeparator decides what joins them.
 * Both are overridable and are called on every parse; getSeparator is also called while
 * serializing. load clears the map before parsing, so it replaces the contents rather than
 * merging.
 */
package properties;

import app.LogUtils;

import com.connection.util.FieldTokenizer;

import java.util.Enumeration;

import messages.FieldMap;

public class PropertyMap extends FieldMap implements Loadable, TextSerializable {

    public static final String DEFAULT_SEPARATOR = "\uFFFC";
    /**
     * Mutable static that starts at DEFAULT_SEPARATOR. Changing it affects every map that does not
     * override getSeparator, for both reading and writing.
     */
    public static String defaultSeparator = DEFAULT_SEPARATOR;

    public interface Parser {
        void parseInto(String text, FieldMap target, String separator);
    }

    protected static Parser intKeyParser = new Parser() {
        @Override
        public void parseInto(String text, FieldMap target, String separator) {
            final FieldTokenizer tk = new FieldTokenizer(text, separator);
            while (tk.hasMoreTokens()) {
                final String ts = tk.nextToken();
                // The key is the text before the first '=', and tokens with no '=' or starting
                // with '=' are skipped, so "5=a=b" stores "a=b" under 5. A non-numeric key makes
                // parseInt throw, so the remaining tokens are not read.
                final int ii = ts.indexOf('=');
                if (ii > 0) {
                    final String key = ts.substring(0, ii);
                    final String value = ts.substring(ii + 1);
                    target.setObject(Integer.parseInt(key), value);
                }
            }
        }
    };

    protected static Parser keyValueParser = new Parser() {
        @Override
        public void parseInto(String text, FieldMap target, String separator) {
            final FieldTokenizer tk = new FieldTokenizer(text, separator);
            while (tk.hasMoreTokens()) {
                final String ts = tk.nextToken();
                final int ii = ts.indexOf('=');
                if (ii > 0) {
                    final String key = ts.substring(0, ii);
                    final String value = ts.substring(ii + 1);
                    // Same splitting as the int-key parser, but the key stays a string.
                    target.put(key, value);
                }
            }
        }
    };

    protected static Parser trimmingParser = new Parser() {
        @Override
        public void parseInto(String text, FieldMap target, String separator) {
            final FieldTokenizer tk = new FieldTokenizer(text, separator);
            while (tk.hasMoreTokens()) {
                // Trimming applies to the whole token only: " a = b " yields key "a " and value "
                // b".
                final String ts = tk.nextToken().trim();
                final int ii = ts.indexOf('=');
                if (ii > 0) {
                    final String key = ts.substring(0, ii);
                    final String value = ts.substring(ii + 1);
                    target.put(key, value);
                }
            }
        }
    };

    /**
     * Overriding this switches the format used by both constructor parsing and load.
     */
    protected Parser getParser() {
        return intKeyParser;
    }

    public PropertyMap() {
        this(null);
    }

    public PropertyMap(String source) {
        // parse runs inside the constructor, so overrides of getParser or getSeparator must not
        // rely on subclass instance fields, which are not set yet.
        if (LogUtils.isNotEmpty((CharSequence) source)) parse(source);
    }

    protected String getSeparator() {
        return defaultSeparator;
    }

    @Override
    protected void parse(String sourceText) {
        getParser().parseInto(sourceText, this, getSeparator());
    }

    @Override
    public String serialize() {
        final StringBuffer sb = new StringBuffer();
        final Enumeration e = keys();
        while (e.hasMoreElements()) {
            final Object key = e.nextElement();
            final Object value = get(key);
            sb.append(key);
            sb.append('=');
            sb.append(value);
            // No separator follows the last entry, and entries appear in keys() enumeration order.
            if (e.hasMoreElements()) {
                sb.append(getSeparator());
            }
        }
        return sb.toString();
    }

    @Override
    public void load(String properties) {
        clear();
        parse(properties);
    }

    public Object setString(int key, String value) {
        return setObject(key, value);
    }

    /**
     * The flag stored under the key, whether set as a Boolean or read back as text ("true" or
     * "1"); false when absent.
     */
    public boolean isExpanded(int key) {
        Object value = getObject(key);
        if (value == null) {
            return false;
        }
        String text = value.toString();
        return "true".equalsIgnoreCase(text) || parseBoolean(text);
    }

    @Override
    public synchronized Object setObject(int key, Object value) {
        // A null value is ignored and null is returned without touching any existing entry, so
        // setString(key, null) cannot remove a key.
        return value != null ? super.setObject(key, value) : null;
    }
}
