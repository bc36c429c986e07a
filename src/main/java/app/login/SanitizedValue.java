/*
 * Keeps a string only in the form UserCredentials.encryptValue gives it; getValue decrypts on
 * every read, while the raw accessors let subclasses skip both steps.
 */
package app.login;

public class SanitizedValue {
        private String value;

        public SanitizedValue(String value) {
            setValue(value);
        }

        public SanitizedValue() {
        }

        public String getValue() {
            return UserCredentials.decryptValue(value);
        }

        protected String getRawValue() {
            return value;
        }

        public boolean isEmpty() {
            // Tests the stored form, so the result depends on what encryptValue returned for the
            // value that was set.
            return value == null;
        }

        public void setValue(String value) {
            this.value = UserCredentials.encryptValue(value);
        }

        protected void setRawValue(String value) {
            this.value = value;
        }
    }
