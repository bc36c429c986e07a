/*
 * Holds a phone number together with its locale and a phone type. The nested enum links each type
 * shown in the UI to one API type and to a localized label. fromApiType maps API values back to
 * the UI type, and toString on the enum yields that label for display. A PhoneNumber has no
 * setters, so its values are fixed once constructed.
 */
package atws.ibkey.model.auth;

import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

public class PhoneNumber {
    public static enum PhoneType {
        MOBILE(AlvoVik.PhoneType.MOBILE, StringRes.IBKEY_ENABLE_USER_PHONE_TYPE_MOBILE),
        WORK(AlvoVik.PhoneType.MOBILE_WORK, StringRes.IBKEY_ENABLE_USER_PHONE_TYPE_WORK),
        OTHER(AlvoVik.PhoneType.MOBILE_OTHER, StringRes.IBKEY_ENABLE_USER_PHONE_TYPE_OTHER);

        /**
         * Resolved once, when the enum constants are initialized, so a later change of language
         * does not update it.
         */
        private final String label;
        private final AlvoVik.PhoneType apiType;

        public AlvoVik.PhoneType getApiType() {
            return apiType;
        }

        private PhoneType(AlvoVik.PhoneType apiType, int labelRes) {
            this.label = ResourceLookup.getString(labelRes);
            this.apiType = apiType;
        }

        /**
         * Returns the localized label, so the constant can be placed straight into a list or
         * spinner and show readable text.
         */
        @Override
        public String toString() {
            return label;
        }

        /**
         * Linear search over the three constants; any API type with no matching constant,
         * including null, throws rather than returning a default.
         */
        public static PhoneType fromApiType(AlvoVik.PhoneType apiType) {
            for (PhoneType value: values()) {
                if (value.apiType == apiType) {
                    return value;
                }
            }
            throw new RuntimeException("Unsupported PhoneType: " + apiType);
        }
    }

    private String number;
    private String locale;
    private PhoneType phoneType;

    public String getNumber() {
        return number;
    }

    public String getLocale() {
        return locale;
    }

    public PhoneType getPhoneType() {
        return phoneType;
    }

    public PhoneNumber(String number, String locale, PhoneType phoneType) {
        this.number = number;
        this.locale = locale;
        this.phoneType = phoneType;
    }

    @Override
    public String toString() {
        return "PhoneNumber{" +
                "number='" + number + '\'' +
                ", locale='" + locale + '\'' +
                ", phoneType=" + phoneType +
                '}';
    }
}
