/*
 * Builds outgoing watchlist messages and reads the rows that come back. Each static factory picks
 * a RequestType and optional flags. The constructor then adds a request id, the action code and
 * the flags when they are non-zero, and through addItem it adds one group of fields per item.
 * RowType and the static row helpers work in the other direction: they tell a row's kind from
 * which JSON key it holds and fetch the value under that key. fromCode maps a one-letter action
 * code back to its RequestType.
 */
package watchlist;

import app.LogUtils;
import app.StringUtils;
import app.quote.QuotePersistentItem;
import app.i18n.AppStrings;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import messages.Message2;
import messages.core.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistRequest extends Message2
{
    /**
     * Kinds of watchlist row, each marked by its JSON key. rowTypeOf tries the constants in
     * declaration order and takes the first key present, so this order decides which kind wins
     * when a row holds several keys.
     */
    public enum RowType
    {
        CONIDEX
            {
                public boolean isRendered()
                {
                    return false;
                }
                public String getJsonKey()
                {
                    return "C";
                }
                @Override
                String getLabel()
                {
                    return null;
                }
            },
        HEADER_ROW_JSON
            {
                public String getJsonKey()
                {
                    return "H";
                }
                @Override
                String getLabel()
                {
                    return "Header";
                }
            },
        BALANCE_ROW_JSON
            {
                public String getJsonKey()
                {
                    return "B";
                }
                @Override String getLabel()
                {
                    return "Cash Balance";
                }
            },
        MKT_STAT_ROW_JSON
            {
                public String getJsonKey()
                {
                    return "M";
                }
                @Override String getLabel()
                {
                    return "Market Statistics";
                }
            },
        NOTES_ROW_JSON
            {
                public String getJsonKey()
                {
                    return "N";
                }
                @Override String getLabel()
                {
                    return "Notes";
                }
            },

        UNKNOWN_CONIDEX
            {
                public String getJsonKey()
                {
                    return "UC";
                }
                @Override String getLabel()
                {
                    return "Non rendered instrument";
                }
            },
        /**
         * Fallback kind returned when nothing matches; its key is null and its label is
         * translated.
         */
        UNKNOWN
            {
                public String getJsonKey()
                {
                    return null;
                }
                @Override String getLabel()
                {
                    return AppStrings.translate(AppStrings.UNKNOWN);
                }
            };


        public boolean isRendered()
        {
            return true;
        }

        /**
         * Rows that are only kept in the list (headers, balances, statistics, notes, unknown
         * rows), as opposed to the instrument rows that are quoted.
         */
        public boolean isPersisted()
        {
            return this != CONIDEX && this != UNKNOWN_CONIDEX;
        }

        /**
         * With a non-empty value the label is appended in brackets, so "abc" for NOTES_ROW_JSON
         * gives "abc(Notes)". With an empty value a header reads "Blank" and every other kind
         * gives its bare label, which for CONIDEX is null.
         */
        public String format(String coneX)
        {
            if (BaseUtils.isNotEmpty(coneX))
            {
                return coneX+"("+this.getLabel()+")";
            }
            else
                return this == HEADER_ROW_JSON ? "Blank" : this.getLabel();

        }

        abstract String getLabel();

        public abstract String getJsonKey();
    }

    /**
     * Watchlist actions, each with the one-letter code that goes into the action field and that
     * fromCode reads back.
     */
    public enum RequestType
    {
        LIST_WATCHLIST
            {
                @Override
                public boolean isSnapshot()
                {
                    return true;
                }

                public String getCode()
                {
                    return "L";
                }
            },
        UNSUBSCRIBE
            {
                public String getCode()
                {
                    return "U";
                }
            },
        SAVE
            {
                public String getCode()
                {
                    return "S";
                }

                @Override
                public boolean isPayloadCarrying()
                {
                    return true;
                }
            },
        GET_AND_SUBSCRIBE
            {
                public String getCode()
                {
                    return "G";
                }

                @Override
                public boolean isPayloadCarrying()
                {
                    return true;
                }
            },
        INIT_SETUP
            {
                public String getCode()
                {
                    return "I";
                }

                @Override
                public boolean isSnapshot()
                {
                    return true;
                }
            };

        public abstract String getCode();

        /** True for list and init-setup requests. */
        public boolean isSnapshot()
        {
            return false;
        }

        /** True for save and get-and-subscribe requests. */
        public boolean isPayloadCarrying()
        {
            return false;
        }
    };

    /**
     * Fixed at construction; it also selects which per-item fields addItem sends.
     */
    private final RequestType type;

    /** Checks whether flag 0x40 is set. */
    public static boolean hasSubscribeFlag(long flags)
    {
        // Example: flags 0x60 include 0x40 and give true, while 0x20 gives false.
        return (flags & 0x40L) == 64L;
    }

    /** True if the item's hash is a dash (-). */
    public static boolean isSpreadItem(WatchlistItem item)
    {
        return LogUtils.equalsIgnoreEmpty(item.getHash(), "-");
    }

    public RequestType getType()
    {
        return this.type;
    }

    /**
     * Returns null when no code matches.
     */
    public static RequestType fromCode(String code)
    {
        for (RequestType type : RequestType.values())
        {
            if (LogUtils.isEqual(type.getCode(), code))
            {
                return type;
            }
        }
        return null;
    }


    public static WatchlistRequest forWatchlist(List<WatchlistItem> items)
    {
        return new WatchlistRequest(RequestType.LIST_WATCHLIST, items);
    }

    public static WatchlistRequest forUnsubscribe(WatchlistItem item)
    {
        return new WatchlistRequest(RequestType.UNSUBSCRIBE, item);
    }

    /**
     * This factory and the flagged ones below pass fixed flag values that are sent in the flags
     * field; forSave, forWatchlist and forUnsubscribe pass zero, so they send no flags field.
     */
    public static WatchlistRequest forGetAndSubscribe(WatchlistItem item)
    {
        return new WatchlistRequest(RequestType.GET_AND_SUBSCRIBE, Arrays.asList(item), 2L);
    }

    public static WatchlistRequest forGetAndSubscribeOnce(WatchlistItem item)
    {
        return new WatchlistRequest(RequestType.GET_AND_SUBSCRIBE, Arrays.asList(item), 1L);
    }

    public static WatchlistRequest forSaveFlagged(List<WatchlistItem> items)
    {
        return new WatchlistRequest(RequestType.SAVE, items, 32L);
    }

    public static WatchlistRequest forSave(List<WatchlistItem> items)
    {
        return new WatchlistRequest(RequestType.SAVE, items);
    }

    public static WatchlistRequest forUnsubscribeList(List<WatchlistItem> items)
    {
        return new WatchlistRequest(RequestType.UNSUBSCRIBE, items, 4L);
    }

    public static WatchlistRequest forInitSetup()
    {
        // The item list is empty, so the message carries only the request id and the action code;
        // the fixed sequence number is set after construction.
        final WatchlistRequest request = new WatchlistRequest(RequestType.INIT_SETUP, new ArrayList<>(0));
        request.setSequenceNumber(30000L);
        return request;
    }



    private WatchlistRequest(RequestType action, WatchlistItem item)
    {
        this(action, Arrays.asList(item));
    }

    private WatchlistRequest(RequestType action, List<WatchlistItem> items)
    {
        this(action, items, 0);
    }

    private WatchlistRequest(RequestType action, List<WatchlistItem> items, long flags)
    {
        // Every request uses the "WS" message type, and its request id is "WS." followed by the
        // next Message2 id.
        super("WS");

        this.type = action;

        // Request id for the whole message
        add(FixTags.requestId.withValue("WS." + Message2.nextId()));

        add(FixTags.watchlistAction.withValue(type.getCode()));

        // Zero means no flags, so the field is left out rather than sent as 0.
        if (flags!=0)
        {
            add(FixTags.watchlistFlags.withValue(flags));
        }

        // Items are added in list order, each as its own run of fields, so several items produce
        // repeated id, name and hash fields one after another.
        for (WatchlistItem item : items)
        {
            this.addItem(type, item);
        }
    }

    /* For list (L), unsubscribe (U) and get and subscribe (G) requests
    the name is not sent. */
    private void addItem(RequestType type, WatchlistItem item)
    {
        final String name = item.getName();
        final String id = item.getId();

        // An empty id is left out, and so is an empty hash below, so in a list request an item
        // that has neither adds no fields at all.
        if (LogUtils.isNotEmpty(id))
        {
            add(FixTags.watchlistId.withValue(id));
        }

        // The name is sent only for save and init-setup requests, escaped for non-ASCII.
        if (type  !=  RequestType.LIST_WATCHLIST &&
            type  !=  RequestType.GET_AND_SUBSCRIBE  &&
            type  !=  RequestType.UNSUBSCRIBE)
        {
            if (LogUtils.isNotEmpty(name))
            {
                add(FixTags.watchlistName.withValue(StringUtils.escapeNonAscii(name)));
            }
        }

        final String hash = item.getHash();
        if (LogUtils.isNotEmpty(hash))
        {
            add(FixTags.watchlistHash.withValue(hash));
        }

        // Only save requests carry entries, and an entry list that BaseUtils.isEmptyCollection
        // reports as empty sends no payload field.
        if (type == RequestType.SAVE)
        {
            final List<QuotePersistentItem> entries = item.getEntries();
            if (!BaseUtils.isEmptyCollection(entries))
            {
                final JSONObject payload = new JSONObject();
                final JSONArray reqItems = new JSONArray();
                try
                {
                    // The array is attached before the loop, so if one entry's JSON fails to
                    // parse, the exception is logged and the loop stops. The payload {"I":[...]}
                    // still goes out, holding only the entries parsed before the failure.
                    payload.put("I", reqItems);
                    for (QuotePersistentItem entry : entries)
                    {
                        // each entry carries its json object as a String
                        final String jsonItem = entry.getJson();
                        final JSONObject json = new JSONObject(jsonItem);
                        reqItems.put(json);
                    }
                }
                catch (JSONException ex)
                {
                    LogUtils.logException(ex);
                }

                add(FixTags.jsonPayload.withValue(payload.toString()));
            }
        }
    }

    /**
     * The row text goes through rowAsJson, which upper-cases it before parsing, so a lower-case
     * key such as "h" still matches; null or unparseable text gives UNKNOWN.
     */
    public static RowType parseRowType(String rawData)
    {
        JSONObject rawJson = rowAsJson(rawData);
        return rowTypeOf(rawJson);
    }

    private static JSONObject rowAsJson(String rawData)
    {
        JSONObject json = null;

        try
        {
            // Upper-casing changes the values as well as the keys; a parse failure is logged and
            // null is returned.
            json = new JSONObject(rawData.toUpperCase());
        }
        catch (Exception ex)
        {
            LogUtils.logException(ex);
        }

        return json;
    }

    public static RowType rowTypeOf(JSONObject rawJson)
    {
        RowType rowType = RowType.UNKNOWN;

        if (rawJson != null)
        {
            for (RowType rt : RowType.values())
            {
                if (rawJson.has(rt.getJsonKey()))
                {
                    rowType = rt;
                    break;
                }
            }
        }

        return rowType;
    }


    /** Checks the coneX for the json key and return whats in there. */
    @SuppressWarnings("StringEquality")
    public static String getRowField(RowType rowType, String coneX)
    {
        String json = null;

        // Non-rendered kinds, of which CONIDEX is the only one, return null without parsing.
        if (rowType.isRendered())
        {
            try
            {
                JSONObject jsonObject = new JSONObject(coneX);
                // optString gives an empty string when the exact key is missing, and the loop
                // below then prefers any key that matches case-insensitively. Example: for
                // HEADER_ROW_JSON and {"h":"Top"} the exact lookup gives "" and the loop returns
                // "Top". If parsing fails, the result stays null.
                json = jsonObject.optString(rowType.getJsonKey());
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext())
                {
                    String key = String.valueOf(keys.next());
                    if (key.equalsIgnoreCase(rowType.getJsonKey()))
                    {
                        json = jsonObject.optString(key);
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                LogUtils.logException(ex);
            }
        }

        return json;
    }


}
