package marketdata;

import java.util.UUID;

/**
 * The id this installation's tools (alerts, watchlists) are registered under at the server,
 * made once per process.
 */
public final class ToolRegistry
{
    private static String toolId;

    private ToolRegistry()
    {
    }

    public static synchronized String getToolId()
    {
        if (toolId == null)
        {
            toolId = UUID.randomUUID().toString();
        }
        return toolId;
    }

    /**
     * Takes the id the server assigned, replacing the local one.
     */
    public static synchronized void setToolId(String id)
    {
        toolId = id;
    }
}
