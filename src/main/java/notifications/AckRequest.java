package notifications;

import messages.Message2;
import messages.core.FixTags;

/**
 * Acknowledges a notification by its id, saying what the user did with it. The answer text and
 * the url are sent only when given.
 */
public class AckRequest extends Message2 {

    /**
     * What the user did with the notification; the code is what the server receives.
     */
    public enum Type {
        RECEIVED("R"),
        READ("D"),
        ACCEPTED("A"),
        DECLINED("X");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    private final String id;
    private final String answer;
    private final String url;
    private final Type type;

    private AckRequest(String id, String answer, String url, Type type) {
        super("AK");
        this.id = id;
        this.answer = answer;
        this.url = url;
        this.type = type;
    }

    public static AckRequest create(String id, String answer, String url, Type type) {
        AckRequest request = new AckRequest(id, answer, url, type);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.serverId.appendString(msg, id);
        FixTags.subType.appendString(msg, type.code());
        if (answer != null) {
            FixTags.messageOptions.appendString(msg, answer);
        }
        if (url != null) {
            FixTags.url.appendString(msg, url);
        }
    }
}
