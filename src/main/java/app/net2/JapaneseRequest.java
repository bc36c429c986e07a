package app.net2;

import messages.Message2;
import messages.core.FixTags;

/**
 * a "JP" message carrying a json payload, passed through buildSummary when the flag is set.
 */
public class JapaneseRequest
    extends Message2
{
    private final boolean flag;

    @Override
    public boolean hasBody()
    {
        return this.flag;
    }

    @Override
    public String encrypt(String message)
    {
        // When the flag is false the message is returned unchanged.
        if (this.hasBody())
            message = super.buildSummary(message);

        return message;
    }

    private JapaneseRequest(boolean flag)
    {
        super("JP");
        this.flag = flag;
    }

    /**
     * builds a request message with a new id, the given service, the json payload and, if
     * present, the session.
     */
    public static JapaneseRequest create(String session, String payload, String service, boolean flag)
    {
        final JapaneseRequest request = new JapaneseRequest(flag);
        // The id is assigned before any fields are added.
        request.assignId();
        request.addField(FixTags.subType.createField(service));
        request.addField(FixTags.jsonPayload.createField(payload));
        if(session != null)
            request.addField(FixTags.jsonSessionId.createField(session));
        return request;
    }
}
