package signing;

import app.ObjectVector;
import messages.Message2;
import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Builds sign request messages and parses their replies. fromItems makes a message whose body is
 * written from the given items when it is appended. parseResponses splits a reply into field maps
 * and turns each one into a SignResponse.
 */
public class SignMessage extends Message2 {
    /**
     * These are the tags groupByTags uses to split the normalized reply; each resulting field map
     * becomes one SignResponse.
     */
    private static final int[] messageTypes = new int[]{FixTags.storageSignPayload.getId(), FixTags.text.getId()};

    private SignMessage() {
        super("N");
    }

    public static SignMessage fromItems(final ObjectVector items) {
        final SignMessage msg = new SignMessage() {
            @Override
            public void appendBody(StringBuffer buf) {
                // The items are read only when the body is appended, so changes made to the vector
                // before then show up in the message.
                SignItem.writeAll(items, buf);
            }
        };
        msg.assignId();
        return msg;
    }

    public static ObjectVector parseResponses(MessageProxy msg) {
        ObjectVector result = new ObjectVector();
        ObjectVector fieldMaps = MessageParser.groupByTags(messageTypes, msg.getNormalized());

        for (int i = 0, items = fieldMaps.size(); i < items; ++i) {
            SignResponse response = new SignResponse((FixFieldMap) fieldMaps.get(i));
            result.add(response);
        }

        return result;
    }
}
