/*
 * Builds request messages of type "v": an empty one, one from a symbol filter, or one for a single
 * symbol. The two filled builders finish with applyDefaults, which adds a row limit of 14 and a
 * base64 bitmask of the supported field ids.
 */
package pricing;

import app.LogUtils;
import marketdata.Bitmask;
import marketdata.ColumnIds;
import messages.Message2;
import messages.core.FixTags;
import app.store.ParamUtils;
import app.store.SymbolFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuoteMessage extends Message2 {

    private static final List<Integer> SUPPORTED_TYPES = new ArrayList<Integer>(Arrays.asList(new Integer[]{
            ColumnIds.FIELD_48, ColumnIds.FIELD_50, ColumnIds.FIELD_59}));

    public QuoteMessage() {
        super("v");
    }

    public static QuoteMessage createEmpty() {
        QuoteMessage quoteMessage = new QuoteMessage();
        // Every factory assigns an id before adding any fields.
        quoteMessage.assignId();
        return quoteMessage;
    }

    public static QuoteMessage fromSource(SymbolFilter source) {
        QuoteMessage message = new QuoteMessage();
        message.assignId();
        message.add(FixTags.instrumentType.of(source.getSymbol()));
        message.add(FixTags.scanType.of(source.getExchange()));
        // The filter's items are appended as query text, and the filter tag is added only when
        // that text is non-empty.
        String itemParams = ParamUtils.appendQuery(source.getItems(), new StringBuffer()).toString();
        if (LogUtils.isNotEmpty((CharSequence) itemParams)) {
            message.add(FixTags.filterType.of(itemParams));
        }
        message.add(FixTags.exchangeType.of(source.getFilter()));
        applyDefaults(message);
        return message;
    }

    public static QuoteMessage createBySymbol(String symbol) {
        QuoteMessage request = new QuoteMessage();
        request.assignId();
        request.add(FixTags.subType.of("B"));
        request.add(FixTags.blobType.of(symbol));
        applyDefaults(request);
        return request;
    }

    private static void applyDefaults(QuoteMessage message) {
        message.add(FixTags.maxRows.ofInt(14));
        // The mask sets one bit for each of the three ids in SUPPORTED_TYPES.
        Bitmask dataFlags = Bitmask.fromIndices(SUPPORTED_TYPES);
        message.add(FixTags.dataFlagsExtended.of(Bitmask.toBase64(dataFlags)));
    }

}
