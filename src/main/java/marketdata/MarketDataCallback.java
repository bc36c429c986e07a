package marketdata;

/**
 * Callback of a market data command: told each update the subscription delivers, or the text of
 * a failure. The type tells quote updates (1) from scanner updates (2); both are parsed.
 */
public abstract class MarketDataCallback implements StateCallback
{
    public abstract int type();

    public abstract void onUpdate(MarketDataMessage message);

    public abstract void onFail(String error);

    @Override
    public int getState()
    {
        return type();
    }

    @Override
    public void onText(String message)
    {
        onFail(message);
    }

    @Override
    public void onResponse(MessageFilter filter)
    {
        onUpdate(new MarketDataMessage(filter));
    }
}
