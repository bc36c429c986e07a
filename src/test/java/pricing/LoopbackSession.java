package pricing;

import app.dispatch.Dispatcher;
import app.dispatch.FixSessionConnection;

import com.connection.connect.ConnectionParams;
import com.connection.connect.Message2;
import com.connection.connect.MessageBuffer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import messages.FixFieldMap;

/**
 * A logged-in session of the app's TradingControl whose socket is replaced: sent messages are
 * kept, and replies are fed to the session's own dispatcher as if they came from the server.
 */
public final class LoopbackSession extends FixSessionConnection {

    private static final String SOH = "\u0001";

    private final List<Message2> sent = new ArrayList<>();

    private LoopbackSession() throws Exception {
        super(ConnectionParams.localParams, null);
        // the session is past its connect: its dispatcher takes the replies
        Field started = com.connection.connect.Connection.class.getDeclaredField("dispatcherStarted");
        started.setAccessible(true);
        started.setBoolean(this, true);
    }

    /** Installs a new loopback session as TradingControl's logged-in connection. */
    public static LoopbackSession install() throws Exception {
        app.TestDevice.install();
        LoopbackSession session = new LoopbackSession();
        TradingControl control = TradingControl.getInstance();
        control.connection = session;
        control.loggedIn = true;
        setConnected(control, true);
        return session;
    }

    public static void uninstall() throws Exception {
        TradingControl control = TradingControl.getInstance();
        setConnected(control, false);
        control.loggedIn = false;
        control.connection = null;
    }

    private static void setConnected(TradingControl control, boolean value) throws Exception {
        Field field = TradingControl.class.getDeclaredField("connected");
        field.setAccessible(true);
        field.setBoolean(control, value);
    }

    @Override
    protected Dispatcher createInbound(long sessionId, long timeout, MessageBuffer inbound, ConnectionParams params) {
        return new OpenDispatcher(inbound, params);
    }

    @Override
    public void send(Message2 message) {
        sent.add(message);
    }

    /** The messages sent so far, oldest first. */
    public List<Message2> sent() {
        return new ArrayList<>(sent);
    }

    /** The fields of the last message sent, as the server would parse them. */
    public FixFieldMap lastSent() {
        return FixFieldMap.fromString(sent.get(sent.size() - 1).getText());
    }

    public String lastSentText() {
        return sent.get(sent.size() - 1).getText();
    }

    /**
     * Feeds a server message ("tag=value|tag=value") to the dispatcher, as the reply to a request
     * or, with a null request id, as a message the server pushes.
     */
    public void reply(String msgType, String requestId, String fields) {
        String id = requestId != null ? "320=" + requestId + SOH : "";
        ((OpenDispatcher) dispatcher()).receive("35=" + msgType + SOH + id + fields.replace("|", SOH) + SOH);
    }

    /** As reply, for field values that hold '|' themselves: the fields are given one by one. */
    public void replyFields(String msgType, String requestId, String... fields) {
        String id = requestId != null ? "320=" + requestId + SOH : "";
        ((OpenDispatcher) dispatcher()).receive("35=" + msgType + SOH + id + String.join(SOH, fields) + SOH);
    }

    private static final class OpenDispatcher extends Dispatcher {
        OpenDispatcher(MessageBuffer inbound, ConnectionParams params) {
            super("loopback", inbound, params);
        }

        void receive(String text) {
            handleText(text, false);
        }
    }
}
