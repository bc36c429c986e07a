package app.pdf;

import messages.FixFieldMap;
import messages.core.FixTags;

/**
 * Base of the PDF replies: the underlying symbol and the expiry the reply is for, read from the
 * same tags the requests write them to.
 */
public class PdfMessage {

    private final String symbol;
    private final String expiry;

    public PdfMessage(FixFieldMap fields) {
        symbol = FixTags.symbol.readStringIn(fields);
        expiry = FixTags.regularExpiry.readStringIn(fields);
    }

    public String getSymbol() {
        return symbol;
    }

    public String getExpiry() {
        return expiry;
    }
}
