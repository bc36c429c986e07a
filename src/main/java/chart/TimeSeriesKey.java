/*
 * Identifies one chart time series by a contract, a symbol and its display and request settings,
 * and reduces them to one string key. The public constructors lead into private ones: the long
 * public form first folds the chart type, tags and options into the symbol with
 * ChartRequest.buildKey. buildFullKey then turns source name, name, bar size, symbol, sign,
 * modifiers, fx flag and pan into the key string. equals and hashCode use only that string, not
 * the fields themselves, and copyWith rebuilds it for a new name, bar size and pan.
 */
package chart;

import app.LogUtils;

import contract.ComboContract;

import java.util.List;

import timeseries.ChartRequest;
import timeseries.PanDirection;

public class TimeSeriesKey
{
    /**
     * The contract the series is for; its full name starts the key string.
     */
    private final ComboContract fullKey;
    /**
     * Written into the key as "fx_p_on" when true and as "fx_p_off" when false or null.
     */
    private final Boolean fxPriceOn;

    private final String rawSymbol;
    private final String name;

    private final String barSize;
    private final Boolean sign;

    private final String[] tags;
    private final String[] options;

    private final List<String> modifiers;

    private final ChartType adjustment;

    /**
     * The string built by buildFullKey; it is the sole input to equals and hashCode and is what
     * getFullKey returns.
     */
    private final String fullKey2;

    public String getFullKey()
    {
        return this.fullKey2;
    }

    public ComboContract getSource()
    {
        return this.fullKey;
    }

    public String getRawSymbol()
    {
        return this.rawSymbol;
    }

    public String getName()
    {
        return this.name;
    }

    public String getBarSize()
    {
        return this.barSize;
    }

    public Boolean getSign()
    {
        return this.sign;
    }

    public String[] getTags()
    {
        return this.tags;
    }

    public String[] getOptions()
    {
        return this.options;
    }

    public ChartType getAdjustment()
    {
        return this.adjustment;
    }

    public List<String> getModifiers()
    {
        return this.modifiers;
    }

    private final PanDirection pan;

    /**
     * Returns the same field as getAdjustment.
     */
    public ChartType getChartType()
    {
        return this.adjustment;
    }

    /** The period of a chart asked for by period alone; null when it has a bar size. */
    public String getTimePeriod()
    {
        return this.barSize == null ? this.name : null;
    }

    public PanDirection getPan()
    {
        return pan;
    }


    /**
     * Short form for a named series: it has no bar size, sign, modifiers or pan, uses chart type
     * LINE and gets empty tags and options. Unlike the long public form, it uses the raw symbol as
     * given and does not pass it through ChartRequest.buildKey.
     */
    public TimeSeriesKey(ComboContract source, String rawSymbol, String name, Boolean fxPriceOn)
    {
        this(source, rawSymbol, fxPriceOn, name, null, null, ChartType.LINE, new String[0], new String[0], null, null);
    }

    public TimeSeriesKey(ComboContract source,
                         String rawSymbol,
                         String name,
                         String barSize,
                         ChartType adjustment,
                         String[] tags,
                         String[] options,
                         List<String> modifiers,
                         Boolean sign,
                         Boolean fxPriceOn,
                         PanDirection pan)
    {
        // The raw symbol is replaced by what ChartRequest.buildKey makes of it, of the
        // ChartType.isSupported result, of the tags and of the options; from here on the private
        // argument order puts fxPriceOn before name.
        this(source, ChartRequest.buildKey(rawSymbol, ChartType.isSupported(adjustment), tags, options), fxPriceOn, name, sign, barSize, adjustment, tags, options, modifiers, pan);
    }

    private TimeSeriesKey(ComboContract source,
                          String rawSymbol,
                          Boolean fxPriceOn,
                          String name,
                          Boolean sign,
                          String barSize,
                          ChartType adjustment,
                          String[] tags,
                          String[] options,
                          List<String> modifiers,
                          PanDirection argPan)
    {
        // Computes the key string from the arguments, then stores everything through the last
        // constructor.
        this(source, rawSymbol, fxPriceOn, name, sign, barSize, adjustment, tags, options, modifiers, buildFullKey(source, rawSymbol, name, barSize, sign, modifiers, fxPriceOn, argPan), argPan);
    }

    private TimeSeriesKey(ComboContract source,
                          String rawSymbol,
                          Boolean fxPriceOn,
                          String name,
                          Boolean sign,
                          String barSize,
                          ChartType adjustment,
                          String[] tags,
                          String[] options,
                          List<String> modifiers,
                          String fullKey,
                          PanDirection argPan)
    {
        this.fullKey = source;
        this.rawSymbol = rawSymbol;
        this.name = name;

        this.barSize = barSize;
        this.sign = sign;

        this.tags = tags;
        this.options = options;
        this.modifiers = modifiers;

        this.adjustment = adjustment;

        this.fullKey2 = fullKey;

        this.fxPriceOn = fxPriceOn;

        // A null pan is stored as NONE, but buildFullKey saw the null and appended no pan, so
        // passing null and passing NONE can give different key strings.
        if (argPan==null)
        {
            this.pan = PanDirection.NONE;
        }
        else
        {
            this.pan = argPan;
        }
    }

    /**
     * Copy with another name, bar size and pan direction (not using clone()).
     */
    public TimeSeriesKey copyWith(String name, String barSize, PanDirection argPan)
    {
        //noinspection UnnecessaryLocalVariable
        final ChartType adjustment = this.adjustment;

        // Source, symbol, sign, modifiers and fx flag are kept, so only the new name, bar size and
        // pan change the key; tags, options and chart type are shared with this instance as the
        // same references.
        final String fullKey = buildFullKey(this.fullKey, this.rawSymbol, name, barSize, this.sign, this.modifiers, this.fxPriceOn, argPan);

        TimeSeriesKey result = new TimeSeriesKey(this.fullKey,
                                                 this.rawSymbol,
                                                 this.fxPriceOn,
                                                 name,
                                                 this.sign,
                                                 barSize,
                                                 adjustment,
                                                 this.tags,
                                                 this.options,
                                                 this.modifiers,
                                                 fullKey,
                                                 argPan);

        return result;
    }

    /** The name if set, else the bar size followed by " bars". */
    public String getLabel()
    {
        String label = null;

        if (this.name != null)
        {
            label = this.name;
        }
        else
        {
            if (this.barSize != null)
                label = this.barSize + " bars";
        }

        return label;
    }

    /**
     * Works like getLabel but without the " bars" suffix, so a key with neither a name nor a bar
     * size gives null.
     */
    public String getTitle()
    {
        String label = null;

        if (this.name != null)
        {
            label = this.name;
        }
        else
        {
            label = this.barSize;
        }
        return label;
    }

    //##################################################################################################################
    //##################################################################################################################
    //  O V E R R I D E
    //##################################################################################################################
    //##################################################################################################################

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        // Compares classes exactly, so a subclass instance never equals a TimeSeriesKey.
        if (obj!=null && getClass()==obj.getClass())
        {
            TimeSeriesKey that = (TimeSeriesKey) obj;
            result = LogUtils.isEqual(this.fullKey2, that.fullKey2);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return this.fullKey2 != null ? this.fullKey2.hashCode() : 0;
    }

    /**
     * Returns an empty string when the contract has no full name or when both name and bar size
     * are null, so all such keys are equal. Otherwise the fields are joined with ':'. For full
     * name X, name 1D, no bar size, symbol S, sign true, modifiers a and b, fx off and no pan, the
     * result is "X:1D::S:+:a;b;fx_p_off".
     */
    private static String buildFullKey(ComboContract source, String rawSymbol, String name, String barSize, Boolean sign, List<String> modifiers, Boolean fxPriceOn, PanDirection argPan)
    {
        StringBuilder result = new StringBuilder();

        String fullName = source.getFullName();
        if (fullName != null)
        {
            if (name != null || barSize != null)
            {
                result.append(fullName).append(":");
                if (name!=null) result.append(name);
                result.append(":");
                if (barSize!=null) result.append(barSize);
                result.append(":");
                result.append(rawSymbol).append(":");
                // A null sign is written as '-', the same as false.
                result.append(sign!=null && sign ? '+' : '-');
                result.append(":");
                if (modifiers!=null)
                {
                    for (String modifier : modifiers)
                    {
                        result.append(modifier);
                        result.append(";");
                    }
                }
                result.append(fxPriceOn!=null && fxPriceOn ? "fx_p_on" : "fx_p_off");
                if (argPan!=null)
                {
                    // The pan follows the fx marker with no separator, in its toString form.
                    result.append(argPan);
                }
            }
        }

        return result.toString();
    }

    @Override public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("TimeSeriesKey");

        // The pan is shown only when isSet reports it, and the contract and the other fields are
        // not printed.
        result.append(
            "[key=").append(this.fullKey2)
        .append(this.pan.isSet() ? "; pan="+this.pan : "").append(
                "]");

        return result.toString();
    }

    public boolean isBidAsk()
    {
        // Both markers are checked because "#YIELD_BID_ASK" does not contain "#BID_ASK" as a
        // substring.
        return this.rawSymbol.contains("#YIELD_BID_ASK") ||
               this.rawSymbol.contains("#BID_ASK");
    }

}
