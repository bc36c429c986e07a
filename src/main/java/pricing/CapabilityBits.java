package pricing;

/**
 * Bits of the capability mask the client sends at login, each the index of one capability.
 */
public final class CapabilityBits {
    /**
     * The client can take authentication data in a separate message after the login.
     */
    public static final Integer AUTH_DATA = 0;

    private CapabilityBits() {
    }
}
