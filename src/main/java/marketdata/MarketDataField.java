package marketdata;

/**
 * A bit of a market data request mask, with the name it is logged under.
 */
public class MarketDataField extends LongTaggedValue
{
    public MarketDataField(long bit, String name)
    {
        super(bit, name);
    }

    /**
     * Whether this field's bit is set in the mask.
     */
    public boolean isSetIn(long mask)
    {
        return (mask & getValue().longValue()) != 0L;
    }
}
