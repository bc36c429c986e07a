/*
 * Builds the performance details request with code "PP". The row ids are joined into one
 * comma-separated field, sent alongside the strategies id and the scanner code.
 */
package app.pdf;

import messages.core.FixTags;

import java.util.List;

public class PerformanceDetailsRequest extends PdfRequest {

    private PerformanceDetailsRequest() {
        super("PP");
    }

    public static PerformanceDetailsRequest createRequest(List<String> dataId, ScannerType type, String strategiesId) {
        final PerformanceDetailsRequest req = new PerformanceDetailsRequest();
        req.addField(FixTags.regularExpiry.toField(strategiesId));
        final String ids = joinWithComma(dataId);
        req.addField(FixTags.pdfRowIdentifier.toField(ids));
        req.addField(FixTags.pdfScannerType.toField(type.getCode()));
        return req;
    }

    /**
     * A comma goes only between items: ["7","9","12"] gives "7,9,12", and an empty list gives "".
     */
    public static String joinWithComma(List<String> ids) {
        final StringBuilder sb = new StringBuilder();
        for (String s: ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }
}
