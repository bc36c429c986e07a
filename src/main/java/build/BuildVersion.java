/*
 * Parses a build version string into a major and a minor number and answers whether one build is
 * at most another. isBuildAtMost is the string entry point: it rejects empty input, accepts
 * identical strings at once, and otherwise parses both sides with parse and compares them with
 * isAtMost. A part with no digits, or with too many digits to fit a long, becomes Long.MIN_VALUE,
 * so it sorts below any parsed number. Instances have no setters, and equals and hashCode both use
 * only the two numbers.
 */
package build;

import app.LogUtils;

// Build version made of a major and a minor number, compared in that order.
public class BuildVersion
{
    private final long major;
    private final long minor;

    // Parse the build version string into a number (for easier comparision of build
    // numbers, namely major-minor numbers).

    public static BuildVersion parse(String buildVersionString)
    {
        // digits before the first non-digit form the major number,
        // all digits after it form the minor number.

        StringBuffer major = new StringBuffer();
        StringBuffer minor = new StringBuffer();
        boolean isMajor = true;

        // Example: "10.2.3" gives major 10, because the '.' ends the major part, and minor 23,
        // because the digits after every later separator are joined together.
        int i = 0;
        while (buildVersionString!=null && i<buildVersionString.length())
        {
            char c = buildVersionString.charAt(i);
            if (Character.isDigit(c))
            {
                if (isMajor) major.append(c);
                else         minor.append(c);
            }
            else isMajor = false;

            i++;
        }

        // parseLong throws on an empty buffer or on digits that overflow a long, and in either
        // case the part keeps Long.MIN_VALUE; "12" thus yields major 12 and minor MIN_VALUE.
        long majorInt = Long.MIN_VALUE;
        try
        {
            majorInt = Long.parseLong(major.toString());
        }
        catch (Exception ex)
        {
            // stays Long.MIN_VALUE
        }


        long minorInt = Long.MIN_VALUE;
        try
        {
            minorInt = Long.parseLong(minor.toString());
        }
        catch (Exception ex)
        {
            // stays Long.MIN_VALUE
        }


        return new BuildVersion(majorInt, minorInt);
    }

    private BuildVersion(long major, long minor)
    {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Compares the major numbers first and looks at the minor numbers only when the majors tie; a
     * null argument gives false. Example: "12" against "12.1" ties at 12, and MIN_VALUE <= 1, so
     * the result is true.
     */
    public boolean isAtMost(BuildVersion buildVersion)
    {
        boolean isAlessThanOrEqualToB = false;

        if (buildVersion==null) return false;

        if (this.major<buildVersion.major)
            isAlessThanOrEqualToB = true;
        else
            if (this.major==buildVersion.major)
            {
                if (this.minor<=buildVersion.minor)
                    isAlessThanOrEqualToB = true;
            }

        return isAlessThanOrEqualToB;
    }

    public static boolean isBuildAtMost(String buildVersion, String compateToBuildVersion)
    {
        boolean result = false;

        if (LogUtils.isEmpty(buildVersion) || LogUtils.isEmpty(compateToBuildVersion))
        {
            LogUtils.logVerbose("Unable to compare build versions! " +
                                        "buildVersion:"+buildVersion+" compateToBuildVersion:"+compateToBuildVersion);
            return result;
        }

        // Identical strings count as at most each other without being parsed.
        if (LogUtils.isEqual(buildVersion, compateToBuildVersion)) result = true;
        else
        {
            try
            {
                BuildVersion buildVersionB = parse(buildVersion);
                BuildVersion buildVersionN = parse(compateToBuildVersion);
                result = buildVersionB.isAtMost(buildVersionN);
            }
            catch (Exception ex)
            {
                // result stays false
            }
        }

        return result;
    }

    //##################################################################################################################
    //##################################################################################################################
    //  O V E R R I D E
    //##################################################################################################################
    //##################################################################################################################

    public boolean equals(Object obj)
    {
        boolean result = false;

        if (obj instanceof BuildVersion)
        {
            //noinspection UnnecessaryLocalVariable
            BuildVersion that = (BuildVersion) obj;
            result = this.major==that.major &&
                    this.minor==that.minor;
        }

        return result;
    }

    @Override public int hashCode()
    {
        // The long sum is cast to int, so equal versions always hash alike; overflow of the sum
        // simply wraps.
        return (int)(this.major+this.minor);
    }

    @Override public String toString()
    {
        StringBuilder result = new StringBuilder();
        // A part that LogUtils.isZeroOrMaxLong accepts prints as "*", and any other part prints as
        // its number, so major 10 with minor 23 prints as "10-23".
        result.append(LogUtils.isZeroOrMaxLong(this.major) ? "*" : this.major).append("-");
        result.append(LogUtils.isZeroOrMaxLong(this.minor) ? "*" : this.minor);
        return result.toString();
    }

}
