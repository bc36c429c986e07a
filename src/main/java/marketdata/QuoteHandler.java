package marketdata;

import com.connection.connect.FixMessage;

/**
 * Processor the dispatcher hands every market data ("i") message to.
 */
public interface QuoteHandler
{
    void handleMessage(FixMessage message);
}
