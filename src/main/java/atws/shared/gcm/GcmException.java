/*
 * Unchecked exception for GCM registration failures; GcmRegistrationService maps it to
 * INTERNAL_ISSUE.
 */
package atws.shared.gcm;

public class GcmException extends RuntimeException {
    public GcmException(String message) {
        super(message);
    }
}
