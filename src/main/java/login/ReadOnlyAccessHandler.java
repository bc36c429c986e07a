package login;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Reads the read-only access key message the server pushes: the access state of the session and
 * the key data that grants read-only access, and hands them on.
 */
public class ReadOnlyAccessHandler extends AbstractFixHandler implements Command {

    /**
     * Receives the read-only access key, or the error text.
     */
    public interface Listener {
        void onAccessKey(Integer state, String keyData);

        void onError(String error);
    }

    private final Listener listener;

    public ReadOnlyAccessHandler(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        listener.onAccessKey(FixTags.readOnlyAccessState.readIntIn(fields), FixTags.authParams.readStringIn(fields));
    }

    @Override
    public void handleText(String errorMsg) {
        listener.onError(errorMsg);
    }
}
