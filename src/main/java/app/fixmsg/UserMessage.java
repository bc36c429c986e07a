package app.fixmsg;

import app.LogUtils;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * A user message pushed by the server: a type key (e.g. "SPRDIDS") and its text body, the same
 * key/value pair that SprdIdsRequest sends. Missing fields read as empty texts.
 */
public class UserMessage {

    private final String type;
    private final String body;

    public UserMessage(final MessageProxy message) {
        this.type = LogUtils.orEmpty(FixTags.customStringKey.readStringIn(message.getFields()));
        this.body = LogUtils.orEmpty(FixTags.customStringValue.readStringIn(message.getFields()));
    }

    public String getType() {
        return this.type;
    }

    public String getBody() {
        return this.body;
    }

    @Override
    public String toString() {
        return "UserMessage[type=" + this.type + ", body=" + this.body + "]";
    }
}
