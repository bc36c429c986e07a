package atws.shared.activity.alerts;

import alerts.AlertInfo;
import app.LogUtils;
import app.ObjectVector;
import app.StringVector;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConditionUtils {

    /**
     * Two alerts count as equal only when their time in force matches and they hold the same
     * conditions in any order. Both lists are copied before sorting, so the alerts' own condition
     * order is left untouched.
     */
    public static boolean areConditionsEqual(AlertInfo alert1, AlertInfo alert2) {
        if(!LogUtils.areEqual(alert1.getTimeInForce(), alert2.getTimeInForce())) {
            return false;
        }

        // Sorting both copies with one comparator puts conditions of the same content in the same
        // place, so that list equality ignores their original order.
        List<AlertInfo.AlertCondition> conditions1 = new ArrayList<>(alert1.getConditions());
        Collections.sort(conditions1, conditionComparator);
        List<AlertInfo.AlertCondition> conditions2 = new ArrayList<>(alert2.getConditions());
        Collections.sort(conditions2, conditionComparator);
        return conditions1.equals(conditions2);
    }

    /**
     * Orders conditions by type first and then by their written text, so conditions of one type
     * sort in a stable order.
     */
    private static final Comparator<AlertInfo.AlertCondition> conditionComparator = new Comparator<AlertInfo.AlertCondition>() {
        @Override
        public int compare(AlertInfo.AlertCondition o1, AlertInfo.AlertCondition o2) {
            return compareConditions(o1, o2);
        }

        // A null condition gives a null type. Two nulls compare as equal here and then fail on
        // writeTo, and one null against a non-null type fails on compareTo.
        public int compareConditions(AlertInfo.AlertCondition e1, AlertInfo.AlertCondition e2) {
            Integer id1 = e1 != null ? e1.getType() : null;
            Integer id2 = e2 != null ? e2.getType() : null;
            // The type alone cannot order two conditions of the same type, so their serialized
            // forms are compared as text instead.
            if(LogUtils.areEqual(id1, id2)) { //compare content
                StringBuffer buffer1 = new StringBuffer();
                StringBuffer buffer2 = new StringBuffer();
                e1.writeTo(buffer1);
                e2.writeTo(buffer2);
                return buffer1.toString().compareTo(buffer2.toString());
            }
            return id1.compareTo(id2);
        }
    };

    /**
     * Matches the current timezone with one of the allowed timezones.
     * Tries to find it by id, then by offset; if there are still many results, filters by the daylight saving flag
     * and then by region.
     *
     * If not matched at all -> GMT is used.
     * @param currentTimezone  id of local timezone, may also look like "Anchorage, Alaska (US/Alaska)"
     */
    public static String matchTimezone(String currentTimezone) {
        boolean isDebug = pricing.TradingControl.isLoginPending();
        if(isDebug) LogUtils.logVerbose("matchTimezone: " + currentTimezone);

        String[] allowedTimezones = getAllowedTimezones();
        if(isDebug) LogUtils.logVerbose(" allowedTimezones: " + Arrays.toString(allowedTimezones));

        // A display string such as "Anchorage, Alaska (US/Alaska)" is cut down to the id between
        // its first '(' and first ')'. A plain id passes through unchanged.
        int bracketBegin = currentTimezone.indexOf('(');
        int bracketEnd = currentTimezone.indexOf(')');
        if(bracketBegin != -1 && bracketEnd != -1) { //timezone represents like "Anchorage, Alaska (US/Alaska)"
            currentTimezone = currentTimezone.substring(bracketBegin + 1, bracketEnd);
        }

        //first, try to find by exact timezoneId, if allowedTimezones contains timezoneId like "US/Alaska"
        int matchedIndex = -1;
        int index = 0;
        for (String allowedTimezone : allowedTimezones) {
            // An exact id match wins at once, before any matching by offset.
            if (containsIdInParens(allowedTimezone, currentTimezone)) {
                matchedIndex = index;
                if(isDebug) LogUtils.logVerbose("  found in allowedTimezones at index " + matchedIndex + " -> " + allowedTimezone);
                return allowedTimezone;
            }
            index++;
        }

        //if not found in allowedTimezones: find by offset:
        if(isDebug) LogUtils.logVerbose(" not found in allowedTimezones. need to match similar timezone by offset");
        // An unknown id gives the GMT zone here and not null, so the matching by offset then runs
        // with an offset of zero.
        TimeZone timeZone = TimeZone.getTimeZone(currentTimezone);
        if(isDebug) LogUtils.logVerbose(" timeZone=" + timeZone);
        if(timeZone == null) {
            timeZone = TimeZone.getTimeZone("GMT"); //use GMT as default timezone
            currentTimezone = timeZone.getID();
        }
        // Only the raw offset is used, so zones that differ only by daylight saving land in the
        // same group. For example, an offset of -9 hours is -32400000 ms.
        int currentOffset = timeZone.getRawOffset(); //default time zone offset in milliseconds from GMT
        if(isDebug) {
            LogUtils.logVerbose("  rawOffset=" + currentOffset);
        }

        List<String> matchedByOffset = new ArrayList<>();

        final String[] allAvailableByOffset = TimeZone.getAvailableIDs(currentOffset);
        if(isDebug) LogUtils.logVerbose(" timezones with the same offset: " + Arrays.toString(allAvailableByOffset));

        //find allowed timezones with same offset
        for (int i = 0; i < allowedTimezones.length; i++) {
            String allowedTimezone = allowedTimezones[i];
            for(int j = 0; j < allAvailableByOffset.length; j++) {
                if(containsIdInParens(allowedTimezone, allAvailableByOffset[j])) {
                    if(isDebug) LogUtils.logVerbose("    matched: '" + allowedTimezone+"'");
                    matchedByOffset.add(allowedTimezone);
                }
            }
        }

        String result;
        int matchedSize = matchedByOffset.size();
        if(isDebug) LogUtils.logVerbose(" got " + matchedSize + " matched AllowedTimezones: " + matchedByOffset);

        // The GMT fallback is built through formatTimezone, so it takes the same "display (id)"
        // shape as the allowed entries.
        if(matchedSize == 0) {
            if(isDebug) LogUtils.logVerbose(" NOT matched at all -> use GMT");
            TimeZone timeZone1 = TimeZone.getTimeZone("GMT");
            result = formatTimezone(timeZone1);
        } else if(matchedSize == 1) { //solid match by offset
            if(isDebug) LogUtils.logVerbose(" Got SINGLE matched allowed timezone: " + matchedByOffset.get(0));
            result = matchedByOffset.get(0);
        } else {
            // Several candidates share this offset, so the ones whose daylight-saving use matches
            // the current zone are preferred.
            boolean currentUseDaylight = timeZone.useDaylightTime();
            if(isDebug) LogUtils.logVerbose(" Got MULTIPLE matched allowed timezones, try to filter by DST flag. useDaylightTime=" + currentUseDaylight);
            List<String> filteredAllowed = new ArrayList<>();

            for (String allowed : matchedByOffset) {
                // The id inside the parentheses of the "name (id)" form is used as the zone id.
                // An id that does not resolve falls back to GMT, which has no daylight saving.
                int parenBegin = allowed.lastIndexOf('(');
                int parenEnd = allowed.lastIndexOf(')');
                String allowedId = (parenBegin != -1 && parenEnd > parenBegin) ? allowed.substring(parenBegin + 1, parenEnd) : allowed;
                TimeZone timezoneAllowed = TimeZone.getTimeZone(allowedId);
                if(timezoneAllowed == null) {
                    continue;
                }
                boolean allowedUseDaylight = timezoneAllowed.useDaylightTime();
                if(isDebug) LogUtils.logVerbose("  allowedTimezone(" + allowed +") isDst=" + allowedUseDaylight);
                if(currentUseDaylight == allowedUseDaylight) {
                    filteredAllowed.add(allowed);
                }
            }

            final int filteredSize = filteredAllowed.size();
            if(isDebug) LogUtils.logVerbose(" got " + filteredSize + " same DST=" + currentUseDaylight +  " matched AllowedTimezones: " + filteredAllowed);

            // When no candidate has the same daylight-saving flag, all the offset matches are kept
            // rather than returning nothing.
            if(filteredSize == 0) {
                filteredAllowed = matchedByOffset; //even though DST is different - use what we have
            } else if(filteredSize == 1) {
                if(isDebug) LogUtils.logVerbose(" Got SINGLE matched allowed timezone with the same DST=" + currentUseDaylight + ": " + filteredAllowed.get(0));
                return filteredAllowed.get(0);
            }

            //even after filtering by Daylight: have multiple: filter by region. Allowed timezone may contain regions like "US/Pacific", etc
            int index1 = currentTimezone.indexOf('/');
            if(index1 == -1) {
                //current timezone also doesn't provide region - so we can't filter by it
                //...just return the first of filtered
                if(isDebug) LogUtils.logVerbose(" no region for current timezone(" + currentTimezone + "): use matched allowed timezone: " + filteredAllowed.get(0));
                return filteredAllowed.get(0);
            }
            String region = currentTimezone.substring(0, index1);
            if(isDebug) LogUtils.logVerbose(" Got MULTIPLE matched allowed timezone with the same DST=" + currentUseDaylight + ", try to filter by region='" + region + "'");

            List<String> filteredAllowedByUseDaylight = new ArrayList<>();

            // Entries with no parentheses, or with no '/' inside them, are skipped because they
            // carry no region to compare.
            for (String allowed : filteredAllowed) {
                if(isDebug) LogUtils.logVerbose("  allowedTimezone=" + allowed);
                int braceBegin = allowed.indexOf('(');
                if(braceBegin == -1) {
                    continue;
                }
                int braceEnd = allowed.indexOf(')', braceBegin);
                if(braceEnd == -1) {
                    continue;
                }
                String id = allowed.substring(braceBegin + 1, braceEnd);
                if(isDebug) LogUtils.logVerbose("   allowedTimezoneId=" + id);
                int slashIndex = id.indexOf('/');
                if(slashIndex == -1) {
                    continue;
                }
                String regionAllowed = id.substring(0, slashIndex);
                if(isDebug) LogUtils.logVerbose("    regionAllowed=" + regionAllowed);
                if(region.equals(regionAllowed)) {
                    filteredAllowedByUseDaylight.add(allowed);
                }
            }

            final int filteredByRegionSize = filteredAllowedByUseDaylight.size();
            if(isDebug) LogUtils.logVerbose(" got " + filteredByRegionSize + " same DST=" + currentUseDaylight + ", same region=" + region + " matched AllowedTimezones: " + filteredAllowedByUseDaylight);

            // When no candidate shares the region, the first candidate that survived the daylight
            // filter is used.
            if(filteredByRegionSize == 0) {
                if(isDebug) LogUtils.logVerbose(" return first filteredAllowed: " + filteredAllowed.get(0));
                return filteredAllowed.get(0); //even though region is different - use what we have
            } else {
                if(isDebug) LogUtils.logVerbose(" return first filtered region Allowed: " + filteredAllowedByUseDaylight.get(0));
                return filteredAllowedByUseDaylight.get(0); //return first filtered by region timezone
            }
        }
        return result;
    }

    // detects: "(US/Alaska)" -> true, if allowed string contains timezone Id in parentheses.
    private static boolean containsIdInParens(String allowedTimezone, String timezoneId) {
        // The id must sit at the very end, directly after a '('. For example, "X (US/Alaska)"
        // matches "US/Alaska", while "X (America/US/Alaska)" does not.
        boolean matched = false;
        if(allowedTimezone.endsWith(")")) {
            // The search starts at length - 1, so an id that reaches up to the closing ')' can
            // still be found.
            int idIndex = allowedTimezone.lastIndexOf(timezoneId, allowedTimezone.length() - 1);
            if(idIndex > 0 && allowedTimezone.charAt(idIndex - 1) == '('
                    && idIndex + timezoneId.length() == allowedTimezone.length() - 1) {
                matched = true;
            }
        }
        return matched;
    }

    /**
     * @return display name with id, like "GMT+04:00 (Asia/Dubai)"
     */
    public static String formatTimezone(TimeZone timeZone) {
        return formatTimezoneDetail(timeZone, false);
    }

    /**
     * @param detailed for "false" returns display name with id, like "GMT+04:00 (Asia/Dubai)";
     *                 for "true" returns raw offset in seconds with id and " DST" when daylight time is used
     */
    public static String formatTimezoneDetail(TimeZone timeZone, boolean detailed) {
        // In detailed form the offset is given in whole seconds, for example 14400 for GMT+04:00.
        // " DST" is appended only when the zone uses daylight time.
        String id = timeZone.getID();

        String display = detailed
                ? String.valueOf(timeZone.getRawOffset() / 1000)
                : timeZone.getDisplayName(false, 0, Locale.getDefault());

        return display + " (" + id + ")" + (detailed ? (timeZone.useDaylightTime() ? " DST" : "") : "");
    }


    /**
     * Returns an empty array rather than null when the trading control has no list, so callers can
     * loop over the result without a check.
     */
    public static String[] getAllowedTimezones() {
        StringVector allowedTimezones = pricing.TradingControl.getInstance().getAllowedTimezones();
        return allowedTimezones == null ? new String[0] : allowedTimezones.toStringArray();
    }

    /**
     * @return true when email is ok
     */
    public static boolean isValidEmail(String email) {
        return LogUtils.isNotEmpty(email)
                ? email.matches("[a-zA-Z0-9.!#$%&'*+-/=?\\^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+")
                : false;
    }

    /**
     * Passes the alert to the trading control, then hands the time zone of the first condition
     * that has one to the persistent storage.
     */
    public static void saveCondition(AlertInfo alertInfo) {
        pricing.TradingControl tradingControl = pricing.TradingControl.getInstance();
        tradingControl.storeAlertInfo(alertInfo);

        ObjectVector conditions = alertInfo.getConditions();
        PersistentStorage persistentStorage = SharedPersistentStorage.getInstance();
        if(conditions != null) {
            Iterator iterator = conditions.iterator();
            while (iterator.hasNext()) {
                AlertInfo.AlertCondition alertCondition = (AlertInfo.AlertCondition) iterator.next();
                String timezoneAllowed = alertCondition.getTimeZone();
                if(LogUtils.isNotEmpty(timezoneAllowed)) {
                    persistentStorage.removeUser(alertCondition.getTimeZone());
                    break;
                }
            }
        }
    }

}
