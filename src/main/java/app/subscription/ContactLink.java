/*
 * Holds one named link: a target string, a type code and a string of single-letter property flags
 * from which its behaviour is derived. Instances are immutable, compare by all four fields, and
 * FILTER picks out those that are bulletin alerts.
 */
package app.subscription;

import static app.StringUtils.equalsNullSafe;
import static app.StringUtils.isNotEmpty;

import app.Filter;
import app.StringCipher;

public class ContactLink {

    private final String name;
    private final String target;
    private final String properties;
    /**
     * 0 marks a URL and 1 a phone number; any other value is neither.
     */
    private final int type;

    public String getName() {
        return name;
    }

    public String getTarget() {
        // Flags containing "S" make this return StringCipher.encryptWithKey(target) instead of the
        // stored target; null or empty flags return it as is.
        return isNotEmpty(properties) && properties.contains("S") ? StringCipher.encryptWithKey(target) : target;
    }

    public String getProperties() {
        return properties;
    }

    public boolean isPhone() {
        return type == 1;
    }

    public boolean isUrl() {
        return type == 0;
    }

    public int getType() {
        return type;
    }

    public boolean isAlert() {
        return isNotEmpty(properties) && properties.indexOf("A") >= 0;
    }

    public boolean isBulletinLink() {
        // True only for alert links whose target matches the bulletins address, ignoring case.
        return isAlert() && isNotEmpty(target) && target.equalsIgnoreCase("mobiletws://showBulletins");
    }

    /**
     * Defaults to flags "E" and, through the next constructor, type 0, so such a link counts as a
     * URL.
     */
    public ContactLink(final String name, final String target) {
        this(name, target, "E");
    }

    public ContactLink(final String name, final String target, final String properties) {
        this(name, target, properties, 0);
    }

    public ContactLink(final String name, final String target, final String properties, final int type) {
        this.name = name;
        this.target = target;
        this.properties = properties;
        this.type = type;
    }

    public static ContactLink createUrl(final String name, final String url) {
        return new ContactLink(name, url, "E", 0);
    }

    public static ContactLink createPhone(final String name, final String phone) {
        return new ContactLink(name, phone, "E", 1);
    }

    /**
     * Compares the type and the three strings null-safely, matching hashCode, so lists can detect
     * duplicate links with contains.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final ContactLink that = (ContactLink) o;

        return type == that.type && equalsNullSafe(name, that.name) && equalsNullSafe(target, that.target) && equalsNullSafe(properties, that.properties);
    }

    @Override
    public int hashCode() {
        int result = (name != null ? name.hashCode() : 0);
        result = 31 * result + (target != null ? target.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        return name + " " +
                target + (isUrl() ? " (url)" : isPhone() ? " (phone)" : "") +
                (isNotEmpty(properties) ? " properties:" + properties : "");
    }

    /**
     * Accepts only ContactLink objects that are bulletin links; null and other types are rejected.
     */
    public static final Filter FILTER = new Filter() {
        @Override
        public boolean accept(Object o) {
            return o instanceof ContactLink && ((ContactLink) o).isBulletinLink();
        }
    };
}
