/*
 * Fixes TaggedValue's value type to Long, boxing the long id passed in.
 */
package marketdata;

public class LongTaggedValue extends TaggedValue<Long>
{
    public LongTaggedValue(long id, String cmt)
    {
        super(id, cmt);
    }
}
