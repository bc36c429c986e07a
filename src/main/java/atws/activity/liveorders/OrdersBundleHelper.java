/*
 * Static helpers that read and clear search-related extras in a fragment's argument Bundle. Every
 * method accepts a null Bundle, returning false or doing nothing.
 */
package atws.activity.liveorders;

import android.os.Bundle;

import app.LogUtils;

public class OrdersBundleHelper
{

    public static boolean shouldResetFilter(Bundle args)
    {
        return args != null && args.getBoolean("atws.activity.search.resetFilter", false);
    }

    public static boolean hasConidExchange(Bundle args)
    {
        // True only when the contract exchange string is present and non-empty.
        return args != null && LogUtils.isNotEmpty(args.getString("atws.activity.conidExchange"));
    }

    static boolean hasLocalSearchText(Bundle args)
    {
        return args != null && LogUtils.isNotEmpty(args.getString("atws.selectcontract.local_search_text"));
    }

    static void clearSearchArgs(Bundle args)
    {
        // Removes only the contract exchange and local search text keys; the reset filter flag
        // stays in the bundle.
        if (args != null) {
            args.remove("atws.activity.conidExchange");
            args.remove("atws.selectcontract.local_search_text");
        }
    }
}
