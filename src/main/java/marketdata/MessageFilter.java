/*
 * Builds market data messages of type "I" or "i", with "i" as the default. Each message's body is
 * its MarketRecord list, written by MarketRecord.writeAll, and it carries an assigned id and an
 * account token holding the caller's id. createPending adds a subType token of "P".
 */
package marketdata;

import static messages.core.FixTags.account;
import static messages.core.FixTags.subType;

import java.util.List;

import messages.Message2;

public class MessageFilter extends Message2
{
    public MessageFilter()
    {
        this("i");
    }

    public MessageFilter(String type)
    {
        super(type);
    }

    /**
     * Copies the type and the fields of another message.
     */
    public MessageFilter(Message2 other)
    {
        super(other);
    }

    public static MessageFilter create(final String id, final List<MarketRecord> records)
    {
        return createTagged(id, records, true);
    }

    public static MessageFilter createLowercase(final String id, final List<MarketRecord> records)
    {
        return createTagged(id, records, false);
    }

    public static MessageFilter createPending(final String id, final List<MarketRecord> records)
    {
        MessageFilter f = createTagged(id, records, true);
        f.addToken(subType.createToken("P"));
        return f;
    }

    public static MessageFilter createTagged(final String id, final List<MarketRecord> records, boolean tagged)
    {
        String type = tagged ? "I" : "i";
        // The anonymous subclass keeps a reference to records and writes them only when appendBody
        // is called. Changes to the list made before then therefore appear in the body.
        MessageFilter F = new MessageFilter(type)
        {
            @Override
            public void appendBody(StringBuffer out)
            {
                MarketRecord.writeAll(records, out);
            }
        };

        F.assignId();
        F.addToken(account.createToken(id));
        return F;
    }
}
