package app.dispatch;

import static org.junit.Assert.assertEquals;

import app.TestDevice;

import app.handlers.CommandListener;
import app.market.BatchHandler;
import app.market.MessageParser;
import app.market.UpdateListener;

import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class DispatcherRoutingTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private static final String SOH = "\u0001";

    private final Dispatcher dispatcher = new Dispatcher("test", new MessageBuffer(), ConnectionParams.localParams);
    private final List<String> received = new ArrayList<>();

    private CommandListener recorder(final String name) {
        return new CommandListener() {
            @Override
            public void onResponse(MessageProxy msg) {
                received.add(name + ":" + msg.getValue(55));
            }
        };
    }

    private void receive(String requestId, String symbol) {
        dispatcher.handleText("35=U" + SOH + "320=" + requestId + SOH + "55=" + symbol + SOH, false);
    }

    @Test
    public void replyReachesTheCommandRegisteredUnderItsRequestIdOnce() {
        dispatcher.registerCommand("7", recorder("first"));
        dispatcher.registerCommand("8", recorder("second"));
        receive("8", "MSFT");
        receive("7", "IBM");
        receive("7", "AGAIN");
        receive("99", "NOBODY");
        assertEquals("[second:MSFT, first:IBM]", received.toString());
    }

    @Test
    public void replyWithALongerTagEndingInTheRequestIdTagReachesItsCommand() {
        dispatcher.registerCommand("7", recorder("first"));
        dispatcher.handleText("35=U" + SOH + "7320=1" + SOH + "320=7" + SOH + "55=IBM" + SOH, false);
        assertEquals("[first:IBM]", received.toString());
    }

    @Test
    public void filterThatConsumesAReplyHidesItFromTheCommand() {
        dispatcher.registerCommand("7", recorder("first"));
        dispatcher.addFilter((msgType, serverId, message) -> "7".equals(serverId) ? Boolean.TRUE : null);
        receive("7", "IBM");
        assertEquals("[]", received.toString());
    }

    @Test
    public void removedCommandGetsNoReply() {
        dispatcher.registerCommand("7", recorder("first"));
        dispatcher.removeCommand("7");
        receive("7", "IBM");
        assertEquals("[]", received.toString());
    }

    @Test
    public void portfolioMessageReachesTheBatchHandlersListener() {
        dispatcher.registerProcessor(new BatchHandler(new UpdateListener() {
            @Override
            public void onBatch(MessageParser message) {
                received.add("batch:" + message.getMessage().getValue(7094));
            }

            @Override
            public void onText(String text) {
                received.add("text:" + text);
            }
        }));
        dispatcher.handleText("35=o" + SOH + "7094=8314@SMART" + SOH, false);
        assertEquals("[batch:8314@SMART]", received.toString());
    }
}
