/*
 * Builds the strategies request. The private constructor fixes the code to strategiesCode, so
 * createRequest is the only way to obtain one. It adds the five scan settings as typed fields.
 */
package app.pdf;

import messages.core.FixTags;

public class PdfStrategiesRequest extends PdfRequest {

    public static String strategiesCode = "PS";

    private PdfStrategiesRequest() {
        super(strategiesCode);
    }

    public static PdfStrategiesRequest createRequest(
            boolean deltaNeutral,
            int numberOfLegs, 
            ForecastType forecast,
            boolean useUnderlyingLeg,
            ScannerType scannerType) {
        final PdfStrategiesRequest request = new PdfStrategiesRequest();
        request.addField(FixTags.pdfDeltaNeutral.toBooleanField(deltaNeutral));
        request.addField(FixTags.pdfNumberOfLegs.toIntField(numberOfLegs));
        // The forecast travels as its enum integer, 0 or 1.
        request.addField(FixTags.pdfProbabilityBasis.toIntField(forecast.getValue()));
        request.addField(FixTags.pdfUseUnderlyingLeg.toBooleanField(useUnderlyingLeg));
        request.addField(FixTags.pdfScannerType.toField(scannerType.getCode()));
        return request;
    }
}
