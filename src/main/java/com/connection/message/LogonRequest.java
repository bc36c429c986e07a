/*
 * Logon message of type A that carries a composed user name with its length, the login id, the
 * token and a formatted range of values. It is flagged as encrypted and logged, and encrypt
 * returns the text unchanged.
 */
package com.connection.message;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.Message2;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

public class LogonRequest extends FixUtils implements Message2 {
    /**
     * Fixed type handed to createMessage by getText.
     */
    private final String messageType = "A";
    private final String clientName, appName, loginId, token;

    public LogonRequest(String clientName, String appName, String loginId, String token) {
        this.clientName = clientName;
        this.appName = appName;
        this.loginId = loginId;
        this.token = token;
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    @Override
    public String encrypt(String text) {
        return text;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public boolean isLogged() {
        return true;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public void setEncrypted(boolean val) {

    }

    @Override
    public long getTimestamp() {
        return Long.MAX_VALUE;
    }

    @Override
    public String getMsgType() {
        return null;
    }

    @Override
    protected void onInvalidField() {

    }

    @Override
    public String getText() {
        return createMessage(messageType);
    }

    @Override
    public void appendBody(StringBuffer buffer) {
        // Sent as appName/17/client. An empty client name becomes "raltara", so for an app "app"
        // with no client it gives "app/17/raltara".
        final String username = appName + "/" + 17 +"/" + (BaseUtils.isEmptyText(clientName) ? "raltara" : clientName);
        // The length field precedes the name and counts its characters, e.g. 14 for
        // app/17/raltara.
        appendField(buffer, 95, Integer.toString(username.length()));
        appendField(buffer, 96, username);
        appendField(buffer, 6035, loginId);
        // The token is sent as given; nothing in this class transforms it.
        appendField(buffer, 7701, token);

        // The range 35 to 38 is fixed and formatted by MobileAuthParams, and field 8285 carries
        // the result.
        final String values = MobileAuthParams.formatRange(35, 38);
        appendField(buffer, 8285, values);
    }

}
