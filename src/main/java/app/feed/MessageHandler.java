/*
 * Adapts replies for one ChevronDrawable. A reply whose ok field is absent or true is decoded into
 * a ParsedMessage, keeping only fields whose tag FixTags knows, and passed to onUpdate. Any other
 * reply passes its text field to onError.
 */
package app.feed;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import messages.FieldMap;
import messages.FixToken;
import messages.MessageProxy;
import messages.TokenReader;
import messages.core.FixTags;

public class MessageHandler extends AbstractFixHandler implements JsonResponseHandler {
    private ChevronDrawable listener;


    public MessageHandler(ChevronDrawable listener) {
        this.listener = listener;
    }


    @Override
    public void onMessage(MessageProxy reply) {
        // Goes by the ok field only: missing or parsed true counts as success.
        if (isEmptyResponse(reply)) {
            handleMessage(reply);
        } else {
            String error = reply.getValue(FixTags.text.getTag());
            handleText(error);
        }
    }


    private static boolean isEmptyResponse(MessageProxy reply) {
        String value = reply.getValue(FixTags.isOk.getTag());
        return value == null || FieldMap.parseBoolean(value);
    }


    @Override
    protected void handleText(String text) {
        listener.onError(text);
    }


    @Override
    protected void handleMessage(MessageProxy response) {
        ParsedMessage parsed = new ParsedMessage();
        // Tokens are read from the normalized form of the reply, in order.
        TokenReader r = new TokenReader(response.getNormalized());
        while (r.hasNext()) {
            FixToken token = r.next();
            // every field except tag 35 is copied into the parsed message
            if (token.getTag() != 35) {
                FixTags.FixTag tag = FixTags.findTagById(token.getTag());
                // Tags that FixTags does not know are silently dropped.
                if (tag != null) {
                    parsed.add(tag.parseValue(token.getValue()));
                }
            }
        }
        listener.onUpdate(parsed);
    }
}
