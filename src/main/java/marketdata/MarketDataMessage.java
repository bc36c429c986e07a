package marketdata;

import static messages.core.FixTags.subType;

import java.util.ArrayList;
import java.util.List;

import messages.Message2;

/**
 * A market data message: either a request that subscribes, unsubscribes or tracks records of an
 * account, or an update the server sent for subscribed records.
 */
public class MarketDataMessage extends MessageFilter
{
    private final List<MarketRecord> records;

    private MarketDataMessage(String type, List<Subscription> subscriptions)
    {
        super(type);
        records = new ArrayList<MarketRecord>();
        for (Subscription subscription : subscriptions)
        {
            records.add(subscription.toRecord());
        }
    }

    /**
     * Wraps the content of an update as parsed by the market data command.
     */
    public MarketDataMessage(Message2 update)
    {
        super(update);
        records = null;
    }

    public boolean isUpdate()
    {
        return records == null;
    }

    @Override
    public void appendBody(StringBuffer out)
    {
        if (records != null)
        {
            MarketRecord.writeAll(records, out);
        }
    }

    private static MarketDataMessage create(String accountId, List<Subscription> subscriptions, String kind)
    {
        MarketDataMessage message = new MarketDataMessage("I", subscriptions);
        message.assignId();
        message.addToken(messages.core.FixTags.account.createToken(accountId));
        if (kind != null)
        {
            message.addToken(subType.createToken(kind));
        }
        return message;
    }

    public static MarketDataMessage subscribe(String accountId, List<Subscription> subscriptions)
    {
        return create(accountId, subscriptions, null);
    }

    /**
     * With pending, the records are subscribed as legs still waiting for their combo ("P").
     */
    public static MarketDataMessage subscribeWithFlag(String accountId, List<Subscription> subscriptions, boolean pending)
    {
        return create(accountId, subscriptions, pending ? "P" : null);
    }

    public static MarketDataMessage unsubscribe(String accountId, List<Subscription> subscriptions)
    {
        return create(accountId, subscriptions, "U");
    }

    public static MarketDataMessage track(String accountId, List<Subscription> subscriptions)
    {
        return create(accountId, subscriptions, "T");
    }
}
