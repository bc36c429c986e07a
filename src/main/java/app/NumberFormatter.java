/*
 * Replaceable singleton that turns numbers into text and back; the default ignores the locale and
 * uses Double.toString and Double.parseDouble.
 */
package app;

import java.text.ParseException;

public class NumberFormatter
{
    private static NumberFormatter instance = new NumberFormatter();

    public static NumberFormatter getInstance()
    {
        return instance;
    }

    public static void setInstance(NumberFormatter instance)
    {
        NumberFormatter.instance = instance;
    }

    public String formatNumber(String locale, double d)
    {
        return Double.toString(d);
    }

    public double parseNumber(String locale, String n) throws ParseException
    {
        // Malformed text raises NumberFormatException from Double.parseDouble.
        return Double.parseDouble(n);
    }
}
