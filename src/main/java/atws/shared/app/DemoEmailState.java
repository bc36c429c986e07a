package atws.shared.app;

/**
 * What the server reported about the demo e-mail registered from this app: the address, the app
 * instance (its thumbprint) the report is for, and how far the confirmation of the address went.
 */
public class DemoEmailState {

    /** Where the confirmation of a demo e-mail stands. */
    public enum Status {
        /** Nothing is known for this app instance. */
        UNKNOWN,
        /** A confirmation mail was sent and is not answered yet. */
        PENDING,
        /** The address is confirmed; the demo login may use it. */
        CONFIRMED,
        /** The confirmation was not answered in time and must be asked for again. */
        EXPIRED
    }

    private final String email;
    private final String instanceThumbprint;
    private final Status status;

    public DemoEmailState(String email, String instanceThumbprint, Status status) {
        this.email = email;
        this.instanceThumbprint = instanceThumbprint;
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public String getInstanceThumbprint() {
        return instanceThumbprint;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The status as seen by the app instance with the given thumbprint: a report made for another
     * instance tells it nothing.
     */
    public Status statusFor(String thumbprint) {
        return instanceThumbprint != null && instanceThumbprint.equals(thumbprint) ? status : Status.UNKNOWN;
    }

    @Override
    public String toString() {
        return "DemoEmailState[" + email + ", " + status + "]";
    }
}
