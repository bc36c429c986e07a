package descriptors;

/**
 * The kinds of descriptors the server keeps for the client.
 */
public final class DescriptorTypes {

    /**
     * A descriptor kind and the code it is requested by.
     */
    public enum Kind {
        COLUMN("C");

        private final String code;

        Kind(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    private DescriptorTypes() {
    }
}
