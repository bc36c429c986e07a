package app;

import messages.Message2;
import messages.core.FixTags;

public abstract class BaseDataRecord
{
    /**
     * the original source message providing all the populated fields.
     */
    protected final Message2 session;

    /**
     * identifier for this data item, read from the message or given by the caller.
     */
    private final Long recordId;

    /**
     * numeric form of the record's key text, if that text is a number without a dash.
     */
    private Long numericKey;

    protected Message2 getSession()
    {
        return session;
    }

    public Long getRecordId()
    {
        return recordId;
    }

    /**
     * returns the field vector as maintained by the underlying session object.
     */
    public ObjectVector getFieldVector()
    {
        return session.getFields();
    }

    public Long getNumericKey()
    {
        return numericKey;
    }

    public Object getRecordIdObject()
    {
        return getRecordId();
    }

    /*
     * allows subclasses to set the numeric key directly
     */
    protected void setNumericKey(Long numericKey)
    {
        this.numericKey = numericKey;
    }

    /**
     * creates the record from the given message without a fallback id.
     */
    public BaseDataRecord(final Message2 session)
    {
        this(session, null);
    }

    public BaseDataRecord(final Message2 session, Long id)
    {
        this.session = session;

        // establish field content
        this.recordId = this.session != null? FixTags.orderId.readValue(this.session) : id;

        String textKey = session != null? FixTags.orderTime.readValue(session) : null;

        // Key text containing a dash is left unparsed, so numericKey stays null; other text that
        // fails to parse also yields null.
        this.numericKey = LogUtils.isNotEmpty(textKey) && textKey.indexOf('-') == -1 ? parseNumericKey(textKey) : null;
    }

    /**
     * Returns null for empty or non-numeric text and logs the failure instead of throwing.
     */
    public static Long parseNumericKey(String s)
    {
        try
        {
            if(LogUtils.isNotEmpty(s))
                return new Long(Long.parseLong(s));
        }
        catch(NumberFormatException e)
        {
            LogUtils.logFailure("Unable to convert string to long: " + s);
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "BaseDataRecord[" + session + "]";
    }

    protected abstract void mergeFrom(BaseDataRecord other);
}
