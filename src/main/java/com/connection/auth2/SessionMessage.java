/*
 * Session-control message with protocol type 771 that carries a message id and a security code.
 * fromByteArray reads four integers and two strings and keeps the fourth integer as the id.
 * toByteArray writes the same layout with the constants 1, 771 and 1 and a null user name. handle
 * marks the session authenticated for id 3 or 5 and sets the finished flag according to a PASSED
 * code.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SessionMessage extends AuthenticationMessage {

    private int type = 0;
    private String securityCode;

    public SessionMessage() {
    }

    public SessionMessage(int type) {
        this.type = type;
    }

    public int getMessageId() {
        return type;
    }

    public String getSecurityCode() {
        return securityCode;
    }


    @Override
    public int getProtocolType() {
        return 771;
    }

    public void reset() {
        this.type = 0;
        this.checkNoUserName((String) null);
        this.securityCode = null;
    }

    public String toString() {
        return this.getHeaderString();
    }

    /**
     * The first three integers, which toByteArray writes as 1, 771 and 1, are skipped. A malformed
     * array is logged and leaves the fields read before the failure set.
     */
    public void fromByteArray(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

        try {
            this.readInt(stream);
            this.readInt(stream);
            this.readInt(stream);
            this.type = this.readInt(stream);
            this.checkNoUserName(this.readString(stream));
            this.securityCode = this.readString(stream);
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    public byte[] toByteArray() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);

        try {
            this.writeInt(stream, 1);
            this.writeInt(stream, 771);
            this.writeInt(stream, 1);
            this.writeInt(stream, this.type);
            this.writeString(stream, (String) null);
            this.writeString(stream, this.securityCode);
            return stream.toByteArray();
        } catch (Throwable e) {
            AppLog.error("AuthenticationMessageSession.toByteArray: " + AppLog.describe(e));
            return stream.toByteArray();
        }
    }

    /**
     * Id 3 always sets finished from the code, so a code other than PASSED clears it. Id 5 sets
     * finished and asks the listener to disconnect only on PASSED. Every id, unknown ones
     * included, ends by passing null to onMessage.
     */
    @Override
    public void handle(AuthSession session, AuthSession.Listener listener) {
        int id = getMessageId();
        if (id == 3) {
            session.setAuthenticated(true);
            boolean passed = "PASSED".equals(getSecurityCode());
            if (isLoggingEnabled()) {
                AppLog.logWithFlag("Received Finish. Finished authentication. authenticated=" + passed, true);
            }
            session.setFinished(passed);
        } else if (id == 5) {
            session.setAuthenticated(true);
            if ("PASSED".equals(getSecurityCode())) {
                // IB Key(sDSA) via SMS
                AppLog.info("Received Finish by IB Key(sDSA)-via-SMS. Finished authentication.");
                session.setFinished(true);
                listener.onDisconnect();
            }
        } else {
            AppLog.error("Received unknown msg id " + id);
        }
        listener.onMessage((AuthenticationMessage) null);
    }
}
