/*
 * Builds an "E" message with read-only access management and read-only encryption both set to 1,
 * an assigned id, and the caller's sequence number.
 */
package app.login;

import messages.Message2;
import messages.core.FixTags;

public class SessionRequest extends Message2 {

    public SessionRequest(long sequenceNumber) {
        super("E");
        addField(FixTags.readOnlyAccessManagement.createField(1));
        addField(FixTags.readOnlyEncryption.createField(1));
        assignId();
        setSequenceNumber(sequenceNumber);
    }
}
