package marketdata;

/**
 * Receives parsed responses; getState picks how MarketDataCommand parses them.
 */
public interface StateCallback
{
    /**
     * Returns the current state of the callback's owner.
     *
     * @return int state specific to the concrete instance.
     */
    public int getState();

    /**
     * Handles a response carrying a text message, ex. an error.
     *
     * @param message the text of the response.
     */
    public void onText(String message);

    /**
     * Handles a response with its parsed content.
     *
     * @param filter the content parsed from the response.
     */
    public void onResponse(MessageFilter filter);
}
