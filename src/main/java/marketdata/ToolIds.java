/*
 * Registers a single ToolIds with id 13 in the shared REGISTRY when the class loads. The private
 * constructor keeps any other instances out.
 */
package marketdata;

import app.ObjectVector;

public class ToolIds extends LongTaggedValue
{
    public static final ObjectVector REGISTRY = new ObjectVector();

    static
    {
        REGISTRY.add(new ToolIds(13, "mta_alert_tool"));
    }

    private ToolIds(long id, String cmt) { super(id, cmt); }

    /**
     * The value equals 13 × 2^32: that id in the upper 32 bits, with the low 32 bits zero.
     */
    public static Long getToolId()
    {
        // 13L << 32
        return new Long(55834574848L);
    }
}
