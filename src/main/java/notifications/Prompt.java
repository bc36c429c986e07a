package notifications;

import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * A question the server asks the user: its text and the options to answer with. The answer goes
 * back under the prompt's id.
 */
public class Prompt {
    private final String id;
    private final String text;
    private final String options;

    public Prompt(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        id = FixTags.serverId.readStringIn(fields);
        text = FixTags.text.readStringIn(fields);
        options = FixTags.messageOptions.readStringIn(fields);
    }

    public String id() {
        return id;
    }

    public String text() {
        return text;
    }

    public String options() {
        return options;
    }

    @Override
    public String toString() {
        return "Prompt[" + id + ", " + options + "]";
    }
}
