package notifications;

import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * A notice the server pushes to the user: an id to acknowledge it by, a title and a text.
 */
public class Notice {
    private final String id;
    private final String title;
    private final String text;

    public Notice(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        id = FixTags.serverId.readStringIn(fields);
        title = FixTags.title.readStringIn(fields);
        text = FixTags.text.readStringIn(fields);
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return "Notice[" + id + ", " + title + "]";
    }
}
