/*
 * Name and value pair that DownloadPayload writes as FN and FV; a null value leaves out FV.
 */
package app.net2;

public class DownloadField
{
    String name;
    String value;

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public DownloadField(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}
