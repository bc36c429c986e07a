package scanner;

import messages.Message2;
import messages.core.FixTags;

/**
 * Asks which scans the server offers; the flag asks for the predefined scanners only.
 */
public class ScannerParamsRequest extends Message2 {
    private final boolean predefined;

    private ScannerParamsRequest(boolean predefined) {
        super("SP");
        this.predefined = predefined;
    }

    public static ScannerParamsRequest create(boolean predefined) {
        ScannerParamsRequest request = new ScannerParamsRequest(predefined);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.predefinedScanners.appendBoolean(msg, predefined);
    }
}
