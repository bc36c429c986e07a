/*
 * Pairs an immutable Number value with a text tag. toString prints class name, tag and value, for
 * example "marketdata.ToolIds, [mta_alert_tool]: 13".
 */
package marketdata;

public class TaggedValue<T extends Number>
{
    private final T value;
    private final String tag;

    public T getValue()
    {
        return value;
    }

    public TaggedValue(T value, String tag)
    {
        this.value = value;
        this.tag = tag;
    }

    @Override
    public String toString()
    {
        return String.format("%s, [%s]: %s", getClass().getName(), tag, value);
    }
}
