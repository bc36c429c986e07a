package notifications;

import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * A plain message from the server to show to the user, with an optional link.
 */
public class ServerMessage {
    private final String text;
    private final String url;

    public ServerMessage(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        text = FixTags.text.readStringIn(fields);
        url = FixTags.url.readStringIn(fields);
    }

    public String text() {
        return text;
    }

    public String url() {
        return url;
    }

    @Override
    public String toString() {
        return "ServerMessage[" + text + "]";
    }
}
