package login;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Passes session events to the listener by their sub type: "RW" is a switch to read-write. Other
 * events and errors are only logged.
 */
public class SessionEventHandler extends AbstractFixHandler implements Command {
    public static final String READ_WRITE_SWITCH = "RW";

    private final SessionEventListener listener;

    public SessionEventHandler(SessionEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        String event = FixTags.subType.readStringIn(msg.getFields());
        if (READ_WRITE_SWITCH.equals(event)) {
            listener.onReadWriteSwitch();
        } else {
            LogUtils.logMessage("Unknown session event: " + event);
        }
    }

    @Override
    public void handleText(String errorMsg) {
        LogUtils.logFailure("Session event error: " + errorMsg);
    }
}
