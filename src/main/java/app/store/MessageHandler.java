/*
 * Converts responses for a result listener into either a list message or an array of strings.
 * handleMessage copies each recognized tag of the normalized message into a new ListMessage.
 * dispatchText collects only the values of text tags. handleText wraps a single text in a
 * one-element array.
 */
package app.store;

import app.handlers.AbstractFixHandler;
import messages.FixToken;
import messages.MessageProxy;
import messages.TokenReader;
import messages.core.FixTags;

import java.util.ArrayList;

public class MessageHandler extends AbstractFixHandler {
    private final ResultListener listener;

    public MessageHandler(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleText(String text) {
        this.listener.onStrings(new String[]{text});
    }

    @Override
    protected void dispatchText(String text, MessageProxy data) {
        ArrayList<String> result = new ArrayList<>();
        TokenReader reader = new TokenReader(data.getNormalized());
        while (reader.hasNext()) {
            FixToken next = reader.next();
            // Tag 35, the FIX message type, is skipped.
            if (next.getTag() != 35) {
                // Tag ids with no known definition do not match the text tag.
                if (FixTags.text.equals(FixTags.findTagById(next.getTag()))) {
                    result.add(next.getValue());
                }
            }
        }
        // An empty array is sent when the message has no text tags.
        this.listener.onStrings(result.toArray(new String[result.size()]));
    }

    @Override
    protected void handleMessage(MessageProxy data) {
        ListMessage result = new ListMessage();
        TokenReader reader = new TokenReader(data.getNormalized());
        while (reader.hasNext()) {
            FixToken next = reader.next();
            // Tag 35 is skipped here as well.
            if (next.getTag() != 35) {
                FixTags.FixTag tag = FixTags.findTagById(next.getTag());
                // Tags with no known definition are dropped instead of being copied raw.
                if (tag != null) {
                    result.addField(tag.parseValue(next.getValue()));
                }
            }
        }
        this.listener.onResult(result);
    }
}
