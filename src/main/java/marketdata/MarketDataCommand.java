/*
 * Routes a market data response to its StateCallback. A text field goes to onText. Otherwise a
 * serverId field marks a quote response: its tokens are parsed into a MessageFilter when the
 * callback's state is 1 or 2, and the filter is then passed to onResponse. Messages with neither
 * field are only logged.
 */
package marketdata;

import static messages.core.FixTags.resolveTag;
import static messages.core.FixTags.serverId;
import static messages.core.FixTags.text;

import app.LogUtils;
import app.ObjectVector;
import app.handlers.JsonResponseHandler;
import app.handlers.StatusHandler;
import messages.FixFieldMap;
import messages.FixToken;
import messages.MessageProxy;
import messages.core.FixTags.FixTag;

/**
 * Handles market data responses and passes them to the state callback.
 */
public class MarketDataCommand implements QuoteHandler, JsonResponseHandler, StatusHandler
{
    private final StateCallback processor;

    public MarketDataCommand(StateCallback processor)
    {
        this.processor = processor;
    }

    @Override
    public void handle(MessageProxy message)
    {
        FixFieldMap map = message.getFields();
        // Text is checked first, so a response carrying both text and serverId is handled as text
        // only.
        if (text.isSetIn(map))
        {
            processor.onText(text.readValue(map));
        }
        else if (serverId.isSetIn(map))
        {
            MessageFilter content = new MessageFilter();
            switch (processor.getState())
            {
                // states in which quotes are parsed from the response
                case 1:
                case 2:
                {
                    handleQuotes(content, message);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // onResponse runs in every state, with an empty MessageFilter when quotes were not
            // parsed.
            processor.onResponse(content);
        }
        else
        {
            LogUtils.logVerbose("can't recognize response [" + message + "]");
        }
    }

    private static void handleQuotes(MessageFilter out, MessageProxy message)
    {
        // The groups come from MessageParser.groupByTagsOrdered keyed on the serverId tag. Each
        // group is an ObjectVector of FixTokens, and every token of every group is examined.
        ObjectVector tagGroups = messages.MessageParser.groupByTagsOrdered(new int[]{serverId.getTag()},
                message.getNormalized(),
                false);

        for (int i = 0, count = tagGroups.size(); i < count; ++i)
        {
            ObjectVector nextGroup = (ObjectVector) tagGroups.get(i);
            for (int z = 0, size = nextGroup.size(); z < size; ++z)
            {
                FixToken token = (FixToken) nextGroup.get(z);
                FixTag fixTag = resolveTag(token.getTag());
                if (fixTag != null)
                {
                    // Only tags known to resolveTag are parsed and added. Unknown ones are logged
                    // and dropped without stopping the loop.
                    out.addToken(fixTag.parseValue(token.getValue()));
                }
                else
                {
                    LogUtils.logFailure("mktdata.MarketDataCommand.handleQuotes: failed to recognize tag " + token);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return "MarketDataCommand[" + hashCode() + ", m_processor=" + this.processor + "]";
    }
}
