/*
 * Builds the scanner message of type "v" through three factories, each fixing the subtype and
 * which of query or scanner id is set. The constructor assigns the id, so every instance is ready
 * to send. appendBody always writes the subtype first. It then writes the query's fields, or the
 * predefined scanner id, or nothing more for an unsubscribe.
 */
package pricing;

import app.LogUtils;
import messages.Message2;
import messages.core.FixTags;
import scanner.ScannerQuery;

/**
 * Starts or stops the market scanner: a subscription either by query or by the id of a scanner
 * the server predefines, and the unsubscribe that ends the current scan.
 */
public class ScannerMessage extends Message2 {
    private final String subType;
    private final ScannerQuery query;
    private final String scannerId;

    private ScannerMessage(String subType, ScannerQuery query, String scannerId) {
        super("v");
        this.subType = subType;
        this.query = query;
        this.scannerId = scannerId;
        assignId();
    }

    public static ScannerMessage subscribe(ScannerQuery query) {
        return new ScannerMessage("S", query, null);
    }

    public static ScannerMessage subscribeTo(String id) {
        return new ScannerMessage("S", null, id);
    }

    public static ScannerMessage unsubscribe() {
        return new ScannerMessage("U", null, null);
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.subType.append(msg, subType);
        // The factories never set both query and scannerId. An unsubscribe has neither, so its
        // body ends with the subtype.
        if (query != null) {
            FixTags.instrumentType.append(msg, query.instrument());
            FixTags.scanType.append(msg, query.scanType());
            FixTags.exchangeType.append(msg, query.location());
            // When the filters count as empty, the filter tag is left out.
            if (LogUtils.isNotEmpty((CharSequence) query.filters())) {
                FixTags.filterType.append(msg, query.filters());
            }
            FixTags.maxRows.append(msg, query.maxRows());
        } else if (scannerId != null) {
            // A predefined scanner id goes in the same scan type tag that a query uses for its
            // scan type.
            FixTags.scanType.append(msg, scannerId);
        }
    }
}
