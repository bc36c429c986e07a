package signing;

import messages.FixFieldMap;
import messages.core.FixTags;

/**
 * Holds one sign result read from a field map: either an error text, or a digest with its
 * expiration time.
 */
public class SignResponse {
    private String error, digest;
    private long expirationTime;

    SignResponse(FixFieldMap fields) {
        // The text field takes precedence: when it is present, digest stays null and
        // expirationTime stays 0, so a non-null getError means the other two carry no value.
        if (FixTags.text.contains(fields)) {
            error = FixTags.text.get(fields);
        } else {
            digest = FixTags.storageSignPayload.get(fields);
            expirationTime = FixTags.storageSignExpire.get(fields);
        }
    }

    public String getError() {
        return error;
    }

    public String getDigest() {
        return digest;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public String toString() {
        return "SignResponse{" +
                "digest='" + digest + '\'' +
                ", expirationTime=" + expirationTime +
                ", error='" + error + '\'' +
                '}';
    }
}
