/*
 * Sends login-phase traffic, namely the login, status requests, header and binary messages,
 * encrypted tokens, commands, heartbeats and session addresses, and receives the connection
 * lifecycle: connected, disconnected, reconnect and timeout. It is also a
 * ConnectionMessageHandler, so one implementation handles both directions.
 */
package app.login;

import app.allocation.AllocationDataHolder;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionMessageHandler;
import com.connection.util.StatusCodeWithFlag;

import java.util.Map;

public interface LoginMessageSender extends ConnectionMessageHandler {
    void sendLogin(AllocationDataHolder dataHolder);
    void sendRequest(StatusCodeWithFlag request);
    void sendMessageWithHeaders(String text, Map<String, String> headers, String poolTwps, Integer flag);
    void sendBinaryMessage(String msg, byte[] data, Integer conId, String redirectHost);
    void sendEncrypted(byte[] data, MobileAuthParams.TokenEncoding encoding);
    void sendCommand(String scanCode);
    void sendHeartbeat(String hdp);
    void sendSession(String addr);
    void onDisconnected();
    void onConnected();
    void onReconnect();
    void onTimeout();
}
