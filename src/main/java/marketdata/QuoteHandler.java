package marketdata;

import app.handlers.CommandListener;

/**
 * Processor the dispatcher hands every market data ("i") message to; registering one makes it the
 * quote processor of the session.
 */
public interface QuoteHandler extends CommandListener
{
}
