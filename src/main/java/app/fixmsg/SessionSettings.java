/*
 * Keeps session capability flags and values as a table from tag to text. The table is filled by
 * the constructor from login-time inputs or by the setters, and toCapabilities flattens it into
 * FixField pairs for CapabilityChange. Flags are stored as text through FixTag.formatBoolean and
 * read back with FixTag.parseBoolean.
 */
package app.fixmsg;

import app.DeviceIdentity;
import app.LogUtils;
import com.connection.fix.FixField;
import messages.core.FixTag;

import java.util.Enumeration;
import java.util.Hashtable;

public class SessionSettings {

    /**
     * Global switch checked by the constructor; when it is false, no locale entry is added.
     */
    public static boolean sendLocale = true;

    /**
     * A Hashtable rejects null keys and values with NullPointerException, so every tag and stored
     * value must be non-null.
     */
    private final Hashtable values = new Hashtable();

    public SessionSettings() {
    }

    /**
     * A rooted device adds the entry b=d, and login is always stored as flag c.
     */
    public SessionSettings(final Boolean isFrozen, final Boolean hasFxp, final Boolean hasPfxo, final String timeZone,
            final String capTier, final String locale, final boolean login, final String ipVersion) {
        setFlag("frozen", isFrozen);
        setFlag("fxp", hasFxp);
        setFlag("pfxo", hasPfxo);
        setValue("timezone", timeZone);
        setValue("ct", capTier);
        if (sendLocale && LogUtils.isNotEmpty(locale)) {
            setValue("l", locale);
        }
        DeviceIdentity deviceIdentity = DeviceIdentity.getInstance();
        // Reports a rooted device to the server
        if (null != deviceIdentity && deviceIdentity.isRooted()) {
            setValue("b", "d");
        }
        setFlag("c", Boolean.valueOf(login));
        setValue("ipv", ipVersion);
    }

    /**
     * These report only whether the key exists, so a flag stored as false still makes them return
     * true.
     */
    public boolean isFrozen() {
        return values.containsKey("frozen");
    }

    public boolean hasFxp() {
        return values.containsKey("fxp");
    }

    public boolean hasPfxo() {
        return values.containsKey("pfxo");
    }

    public boolean hasIpv() {
        return values.containsKey("ipv");
    }

    public void setFlag(final String tag, final Boolean bool) {
        values.put((Object) tag, FixTag.formatBoolean(bool));
    }

    public void setValue(final String tag, final String value) {
        values.put(tag, (Object) value);
    }

    public void put(final String tag, final boolean value) {
        setFlag(tag, value);
    }

    public void put(final String tag, final String value) {
        setValue(tag, value);
    }

    public String getValue(final String tag) {
        return (String) values.get((Object) tag);
    }

    public boolean getBoolean(final String tag) {
        return getBoolean(tag, false);
    }

    /**
     * A missing tag gives the default; a present tag is parsed whatever its text.
     */
    public boolean getBoolean(final String tag, final boolean defaultValue) {
        final String value = (String) values.get((Object) tag);
        return (value != null) ? FixTag.parseBoolean(value) : defaultValue;
    }

    /**
     * The array size matches the table size, and the order follows the table's enumeration, which
     * is not sorted.
     */
    public FixField[] toCapabilities() {
        final FixField[] fields = new FixField[values.size()];
        final Enumeration e = values.keys();
        int i = 0;
        while (e.hasMoreElements()) {
            final String tag = (String) e.nextElement();
            final String value = (String) values.get(tag);
            fields[i] = new FixField(tag, value);
            ++i;
        }
        return fields;
    }
}
