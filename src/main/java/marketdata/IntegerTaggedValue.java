/*
 * Fixes TaggedValue's value type to Integer, pairing an Integer id with a text tag.
 */
package marketdata;

public class IntegerTaggedValue extends TaggedValue<Integer>
{
    public IntegerTaggedValue(Integer id, String cmt)
    {
        super(id, cmt);
    }
}
