package marketdata;

/**
 * What one record asks the server for: its server id, the columns wanted and the contract they
 * are wanted for. A snapshot subscription asks for the current values once instead of a stream.
 */
public class Subscription
{
    private final String key;
    private final Flags fields;
    private final Flags flags;
    private final String conidex;
    private final String parentConidex;
    private final String exchange;
    private boolean snapshot;

    public Subscription(String key, Flags fields, Flags flags, String conidex, String parentConidex, String exchange)
    {
        this.key = key;
        this.fields = fields;
        this.flags = flags;
        this.conidex = conidex;
        this.parentConidex = parentConidex;
        this.exchange = exchange;
    }

    public String key() { return key; }
    public Flags fields() { return fields; }
    public Flags flags() { return flags; }
    public String conidex() { return conidex; }
    public String parentConidex() { return parentConidex; }
    public String exchange() { return exchange; }
    public boolean isSnapshot() { return snapshot; }
    public void setSnapshot(boolean snapshot) { this.snapshot = snapshot; }

    /**
     * The record written into a subscribe message: the contract (with the exchange asked for,
     * when one is), the server id, the columns as a bitmask, the parent combo and the snapshot
     * mark.
     */
    public MarketRecord toRecord()
    {
        String contract = conidex;
        if (contract != null && exchange != null && contract.indexOf('@') < 0)
        {
            contract = contract + "@" + exchange;
        }
        Flags all = new Flags(fields, flags.getValues());
        MarketRecord out = new MarketRecord(key, contract, Bitmask.fromFlags(all), null, null, null);
        out.setExtra(parentConidex);
        out.setDelayed(snapshot);
        return out;
    }

    @Override
    public String toString()
    {
        return "Subscription[" + key + ", " + conidex + ", " + fields + (snapshot ? ", snapshot" : "") + "]";
    }
}
