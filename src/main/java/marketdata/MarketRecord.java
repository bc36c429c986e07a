/*
 * Holds one record's fields and writes them into a StringBuffer as tagged fields in a fixed order,
 * starting with conidex, serverId and dataFlagsExtended. serverId and partitionFlags are written
 * every time, while the other fields are written only when set. positionContext also requires an
 * override account in TradingControl's read-only state. writeAll writes a list of records back to
 * back and supplies the body of MessageFilter's tagged messages.
 */
package marketdata;

import static messages.core.FixTags.conidex;
import static messages.core.FixTags.dataFlagsExtended;
import static messages.core.FixTags.expiryType;
import static messages.core.FixTags.noAccountChange;
import static messages.core.FixTags.parentComboConidex;
import static messages.core.FixTags.partitionFlags;
import static messages.core.FixTags.positionContext;
import static messages.core.FixTags.serverId;
import static messages.core.FixTags.snapshotSub;

import java.util.List;

import app.LogUtils;

public class MarketRecord
{
    private String extra;
    private boolean flagged = false;
    private boolean delayed = false;

    private final String symbol, source;
    private final Bitmask bitmask;
    private final Integer quantity;
    private final String text;
    private String comment;

    public MarketRecord(final String symbol, final String source, final Bitmask bitmask, final Integer quantity,
            final String text, final String comment)
    {
        this.symbol = symbol;
        this.source = source;
        this.bitmask = bitmask;

        this.quantity = quantity;
        this.text = text;
        this.comment = comment;
    }

    public void setExtra(String value) { extra = value; }
    public void setDelayed(boolean value) { delayed = value; }
    public void setFlagged(boolean value) { flagged = value; }

    public static void writeAll(List<MarketRecord> records, StringBuffer buf)
    {
        for (int i = 0, size = records.size(); i< size; i++)
        {
            try
            {
                records.get(i).write(buf);
            }
            catch (NullPointerException ex)
            {
                LogUtils.logException(ex);
                // The exception is logged and rethrown, so writing stops at the failing record
                // while earlier records are already in buf.
                throw ex;
            }
        }
    }

    private void write(StringBuffer buf)
    {
        if (this.source != null)
        {
            conidex.write(buf, this.source);
        }

        serverId.write(buf, this.symbol);

        // Null and all-ones masks are left out. Any other mask, EMPTY included, is written as
        // Base64.
        if (Bitmask.isSet(this.bitmask))
        {
            dataFlagsExtended.write(buf, Bitmask.toBase64(this.bitmask));
        }

        partitionFlags.write(buf, this.text);

        if (this.quantity!=null)
        {
            expiryType.write(buf, this.quantity.intValue());
        }

        if (extra!=null)
        {
            parentComboConidex.write(buf, extra);
        }

        if (flagged)
        {
            noAccountChange.write(buf, flagged);
        }

        // The comment goes out only when both conditions hold; a comment alone is not enough.
        if (pricing.TradingControl.getInstance().getReadOnlyState().isOverrideAccountSet()
                && LogUtils.isNotEmptyText(comment))
        {
            positionContext.write(buf, comment);
        }

        if (delayed)
        {
            snapshotSub.write(buf, "D");
        }
    }
}
