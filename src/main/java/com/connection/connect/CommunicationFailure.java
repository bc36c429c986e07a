/*
 * Describes why a connection failed and how the failure should be surfaced: an error code, a log
 * text, a user text, and flags for showing, notifying, forcing and user initiation. The factory
 * methods fix the flag combinations. setShowError, setNotify, setParams and markUserInitiated
 * adjust an instance afterwards. allowReconnect derives the reconnect policy from the code alone.
 */
package com.connection.connect;

public class CommunicationFailure {
    private final String errorText;
    private final String userMessage;
    private final int errorCode;
    private boolean showError;
    private boolean notifyUser;
    private boolean forcedError;
    private ConnectionParams params;
    private boolean userInitiated;

    public ConnectionParams getParams() {
        return params;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isShowError() {
        return showError;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    public boolean isForcedError() {
        return forcedError;
    }

    /**
     * Only codes 3, 4, 5 and 6 forbid a reconnect; any other value, including the 0 used by
     * createSilent, allows one.
     */
    public boolean allowReconnect() {
        return errorCode != 3
                && errorCode != 4
                && errorCode != 5
                && errorCode != 6;
    }

    public void setShowError(boolean b) {
        showError = b;
    }

    public void setNotify(boolean notify) {
        notifyUser = notify;
    }

    public int code() {
        return errorCode;
    }

    public boolean allowsReconnect() {
        return allowReconnect();
    }

    /**
     * The socket layer failed (the error text names the socket I/O exception, or the failure was
     * forced by the connection).
     */
    public boolean isNetworkError() {
        return forcedError;
    }

    /**
     * The connection was closed on the user's request: a logout or a pause.
     */
    public boolean isUserInitiated() {
        return userInitiated;
    }

    /**
     * Returns this instance so the flag can be set inline on a freshly created failure.
     */
    public CommunicationFailure markUserInitiated() {
        userInitiated = true;
        return this;
    }

    public void setParams(ConnectionParams params) {
        this.params = params;
    }

    public CommunicationFailure(ConnectionParams params, String usrMsg, String errorText, int errorCode, boolean showError, boolean notifyUser) {
        // The forced flag comes from the error text: it is true only when the text contains
        // "SocketBaseIOException", and a null text yields false.
        this(params, usrMsg, errorText, errorText != null && errorText.indexOf("SocketBaseIOException") != -1, errorCode, showError, notifyUser);
    }

    private CommunicationFailure(ConnectionParams params, String usrMsg, String errorText, boolean forcedError, int errorCode, boolean showError, boolean notifyUser) {
        this.params = params;
        this.userMessage = usrMsg;
        this.errorText = errorText;
        this.errorCode = errorCode;
        this.showError = showError;
        this.notifyUser = notifyUser;
        this.forcedError = forcedError;
    }

    @Override
    public String toString() {
        // Forced failures print a forced marker in place of the allowReconnect value.
        return "CommunicationFailure[Error " + errorCode + ": " + errorText + (showError ? ", show" : "") + (notifyUser ? ", notify" : "") + (forcedError ? "forced connection error," : " allowReconnect=" + allowReconnect());
    }


    /**
     * Sets forcedError whatever the text says, and always turns on both show and notify.
     */
    public static CommunicationFailure createForced(ConnectionParams params, String errorText, int errorCode, String usrMsg) {
        return new CommunicationFailure(params, usrMsg, errorText, true, errorCode, true, true);
    }

    public static CommunicationFailure createFailure(ConnectionParams params, String errorText, int errorCode, String usrMsg) {
        return new CommunicationFailure(params, usrMsg, errorText, errorCode, true, true);
    }

    /**
     * Uses code 0 with showError and notifyUser both false, paired with a placeholder user
     * message.
     */
    public static CommunicationFailure createSilent(ConnectionParams params, String errorText) {
        return new CommunicationFailure(params, "*This message should not be displayed*", errorText, 0, false, false);
    }
}
