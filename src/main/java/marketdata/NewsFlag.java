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

    /**
     * The bit, as it goes into a news request mask.
     */
    public long getFlag()
    {
        return getValue().longValue();
    }
}
