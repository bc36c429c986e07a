/*
 * Turns a list of items into one string and back: serialize maps each item to fields with
 * toFields, passes each field through encodeItem, ends every field and every record with a
 * separator and encodes the result with AesHmacCrypt.encodeUtf8Base64. restore decodes that
 * string, splits it into records and fields, runs decodeItem on each field, rebuilds each item
 * with fromFields and then replaces the whole list. Subclasses supply the field mapping, the
 * storage name and, optionally, the per-field hooks; load simply calls restore.
 */
package atws.shared.persistent;

import app.AesHmacCrypt;
import app.LogUtils;

import com.connection.util.FieldTokenizer;

import messages.Strings;

import properties.Loadable;
import properties.TextSerializable;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class EncodedListStorage<T> implements Loadable, TextSerializable {

    public EncodedListStorage() {
        super();
    }

    /**
     * Identity by default; an override may throw any of the declared exceptions, which serialize
     * catches and logs per field.
     */
    protected String encodeItem(String item) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return item;
    }

    protected String decodeItem(String item) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return item;
    }

    private List<T> items = new ArrayList<T>();

    /**
     * Returns the live list, so a caller that adds or clears changes what the next serialize
     * writes.
     */
    protected List<T> getItems() {
        return items;
    }

    protected void setItems(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    private static final String itemSeparator = Strings.ITEM_SEPARATOR;
    private static final String recordSeparator = Strings.RECORD_SEPARATOR;

    @Override
    public String serialize() {
        StringBuilder buffer = new StringBuilder();
        for (T token : getItems()) {
            for ( String part : toFields( token) )  {
                try {
                    // A failed encode drops the text but still writes the separator, so the part
                    // becomes an empty field and later fields keep their positions.
                    buffer.append(encodeItem(part));
                } catch (Exception e) {
                    LogUtils.logError( String.format("Failed to encode '%s' item", getStorageName()), e);
                }
                buffer.append(itemSeparator);
            }
            buffer.append(recordSeparator);
        }
        String obfuscated = "";
        try {
            obfuscated = AesHmacCrypt.encodeUtf8Base64( buffer.toString());
        } catch (Exception e ) {
            LogUtils.logError(String.format("Failed to encode '%s' data '%s' to Base64!", getStorageName(), buffer), e);
            return obfuscated;
        }
        return obfuscated;
    }

    protected abstract String getStorageName();

    protected abstract T fromFields(List<String> fromStatus);

    protected abstract List<String> toFields(T t);

    @Override
    public void load(String serialized) {
        restore(serialized);
    }

    @Override
    public void restore(String serialized) {

        try {
            // A failed decode returns before the list is touched, so the previous items stay.
            serialized = AesHmacCrypt.decodeUtf8Base64(serialized);
        } catch (Exception e) {
            LogUtils.logError(String.format("Failed to decode '@s' data '%s' from Base64!", getStorageName(), serialized), e);
            return;
        }

        List<T> items = new ArrayList<T>();
        FieldTokenizer records = new FieldTokenizer( serialized, recordSeparator);
        while (records.hasMoreTokens()) {
            String serializedRecord = records.nextToken();
            // split takes the separator as a regular expression and drops trailing empty strings,
            // so a record may give fewer fields than were written.
            String[] serializedFields = serializedRecord.split( itemSeparator);
            List<String> noNullFields = new ArrayList<String>();
            for (int i = 0, length = serializedFields.length; i < length; i++) {
                String serializedField = serializedFields[i];
                try {
                    // Empty fields become null without being decoded, so fromFields must accept
                    // nulls.
                    noNullFields.add(LogUtils.isNotEmpty(serializedField) ? decodeItem( serializedField) : null);
                } catch (Exception e) {
                    LogUtils.logError(String.format("Failed to decode '%s' item '%s'", getStorageName(), serializedField), e);
                }
            }
            items.add(fromFields(noNullFields));
        }
        setItems(items);
    }
}
