package requests;

import java.util.Iterator;

import marketdata.Flags;
import messages.Message2;
import messages.core.FixTags;

/**
 * Requests the given fields of one record (its key is the conidex) for at most count rows
 * between a start and an end time. An empty start or end leaves that side of the range open.
 */
public class FieldsRequest extends Message2 {
    private final String key;
    private final Flags flags;
    private final int count;
    private final String start;
    private final String end;

    private FieldsRequest(String key, Flags flags, int count, String start, String end) {
        super("FD");
        this.key = key;
        this.flags = flags;
        this.count = count;
        this.start = start;
        this.end = end;
    }

    public static FieldsRequest create(String key, Flags flags, int count, String start, String end) {
        FieldsRequest request = new FieldsRequest(key, flags, count, start, end);
        request.assignId();
        return request;
    }

    /**
     * The flag values joined by commas, in the order the flags hold them: 1,5,7.
     */
    static String joinFlags(Flags flags) {
        StringBuilder sb = new StringBuilder();
        Iterator<Integer> iterator = flags.getValues().iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.conidex.appendString(msg, key);
        FixTags.dataFlagsExtended.appendString(msg, joinFlags(flags));
        FixTags.maxRows.appendInt(msg, count);
        if (start != null && !start.isEmpty()) {
            FixTags.startTime.appendString(msg, start);
        }
        if (end != null && !end.isEmpty()) {
            FixTags.endTime.appendString(msg, end);
        }
    }
}
