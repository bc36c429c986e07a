package marketdata;

/**
 * The columns a request asks for. Its text form is the Base64 bitmask the server reads from the
 * extended data flags tag.
 */
public class FieldMask
{
    private final Flags fields;

    public FieldMask(Integer... columns)
    {
        this.fields = new Flags(columns);
    }

    public FieldMask(Flags fields)
    {
        this.fields = new Flags(fields);
    }

    public Flags getFields()
    {
        return fields;
    }

    public Bitmask toBitmask()
    {
        return Bitmask.fromFlags(fields);
    }

    @Override
    public String toString()
    {
        return Bitmask.toBase64(toBitmask());
    }
}
