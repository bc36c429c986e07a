/*
 * Keeps a fixed table of confirmation messages keyed by id and hands them out through getById. The
 * table is filled once, in a static block, when the class loads. Each entry carries a label text
 * and an optional confirm text, and both are looked up through ResourceLookup at that point rather
 * than on each call.
 */
package atws.shared.dialog;

import app.LogUtils;
import app.fixmsg.SessionSettings;
import app.store.ListItem;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import java.util.HashMap;
import java.util.Map;

public class ConfirmationRegistry
{
    /**
     * Written only in the static block and read only by getById.
     */
    private static final Map<String,ConfirmationMessage> registry = new HashMap<String,ConfirmationMessage>();

    static {
        ConfirmationMessage m = new ConfirmationMessage("o10151", ResourceLookup.getString(AppResources.StringRes.GUARD_RAILS_MKT_WARNING_O10151), ResourceLookup.getString(AppResources.StringRes.MARKET_ORDER_CONFIRMATION));
        registry.put(m.getId(), m);
        m = new ConfirmationMessage("o10152", ResourceLookup.getString(AppResources.StringRes.GUARD_RAILS_STP_WARNING_O10152), ResourceLookup.getString(AppResources.StringRes.STOP_VARIANT_ORDER_CONFIRMATION));
        registry.put(m.getId(), m);
        // Unlike the other entries, this label is built with getStringWithArg, which is given the
        // literal text ${companyName} as its argument.
        m = new ConfirmationMessage("o10153", ResourceLookup.getStringWithArg(AppResources.StringRes.GUARD_RAILS_PRICE_CAP_WARNING_O10153, "${companyName}") , ResourceLookup.getString(AppResources.StringRes.CONFIRM_MANDATORY_CAP_PRICE));
        registry.put(m.getId(), m);

        // The entries from here on have no confirm text, so getConfirmText returns null for them.
        m = new ConfirmationMessage("a10160", ResourceLookup.getString(AppResources.StringRes.INSURED_DEPOSIT_BALANCES_MOBILE_POPUP), null);
        registry.put(m.getId(), m);

        m = new ConfirmationMessage("a10161", ResourceLookup.getString(AppResources.StringRes.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_POPUP), null);
        registry.put(m.getId(), m);

        m = new ConfirmationMessage("a10162", ResourceLookup.getString(AppResources.StringRes.INSURED_DEPOSIT_BALANCES_MOBILE_ACCOUNT_MSG), null);
        registry.put(m.getId(), m);

        m = new ConfirmationMessage("a10163", ResourceLookup.getString(AppResources.StringRes.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_ACCOUNT_MSG), null);
        registry.put(m.getId(), m);
    }

    /**
     * Returns null without any lookup when SessionSettings.sendLocale is set or the id is empty.
     * Otherwise it returns the matching entry, or null for an unknown id. Example:
     * getById("o10151") gives the first entry built above, unless sendLocale is true.
     */
    public static ConfirmationMessage getById(String id) {
        return (SessionSettings.sendLocale || LogUtils.isEmpty(id)) ? null : registry.get(id);
    }

    public static class ConfirmationMessage extends ListItem
    {
        /**
         * Text for the confirming control, or null for entries that have none.
         */
        private final String confirmText;

        public ConfirmationMessage(String id, String label, String confirmText)
        {
            super(id, label);
            this.confirmText = confirmText;
        }

        public String getConfirmText()
        {
            return confirmText;
        }
    }
}
