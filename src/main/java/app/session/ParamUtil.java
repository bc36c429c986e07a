/*
 * getValue returns the value of the first entry whose key matches, or null. replaceValue builds a
 * new list led by the given entry.
 */
package app.session;

import com.connection.util.FieldTokenizer;

// Works on strings of ';'-separated "key/value" entries.
public class ParamUtil {
    /**
     * Only the first '/' splits, so input "a/1;b/2/3" with key "b" returns "2/3". Entries with no
     * slash or a leading slash are skipped.
     */
    public static String getValue(String input, String key) {
        String result = null;

        FieldTokenizer tokenizer = new FieldTokenizer(input, ";");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int index = token.indexOf("/");
            if (index > 0) {
                if (token.substring(0, index).equals(key)) {
                    result = token.substring(index + 1);
                    break;
                }
            }
        }

        return result;
    }

    // Puts the new entry first and keeps every other entry whose key differs.
    public static String replaceValue(String input, String key, String value) {
        StringBuffer result = new StringBuffer();
        result.append(key).append("/").append(value);

        // Null input yields just the new entry. Example: "a/1;k/old;b/2" with key "k" and value
        // "new" gives "k/new;a/1;b/2".
        if (input != null) {
            FieldTokenizer tokenizer = new FieldTokenizer(input, ";");
            boolean filter = false;

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int index = token.indexOf("/");
                if (index > 0) {
                    if (token.substring(0, index).equals(key)) {
                        filter = true;
                    }
                }

                if (!filter) {
                    result.append(";").append(token);
                } else {
                    filter = false;
                }
            }
        }

        return result.toString();
    }
}
