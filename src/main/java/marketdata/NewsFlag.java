package marketdata;

/**
 * A bit of a news request or news attribute mask.
 */
public class NewsFlag extends MarketDataField
{
    public NewsFlag(long bit, String name)
    {
        super(bit, name);
    }
}
