/*
 * Parses a performance details reply. The row identifier becomes strategiesId, and the scanner
 * code is looked up through ScannerType.fromCode. The row content is split on '|' into point
 * tokens. Each token is cut at its first '#' into y and x, which PerformancePoint stores as the
 * first and second values of its UserCredentials base.
 */
package app.pdf;

import app.UserCredentials;
import com.connection.util.FieldTokenizer;
import messages.FixFieldMap;
import messages.core.FixTags;

import java.util.ArrayList;
import java.util.List;

public class PdfPerformanceDetailsReply extends PdfMessage {

    public static class PerformancePoint extends UserCredentials {
        public String getY() { return getFirst(); }
        public String getX() { return getSecond(); }
        public PerformancePoint(String y, String x) {
            super(y, x);
        }
        @Override
        public String toString() {
            return "PerformancePoint [y=" + getFirst() + ", x=" + getSecond() + "]";
        }
    }

    /**
     * Code of the performance details request this replies to.
     */
    public static final String presetCode = "PP";

    private final ScannerType scannerType;
    private final String strategiesId;
    private final List<PerformancePoint> points = new ArrayList<PerformancePoint>();

    PdfPerformanceDetailsReply(FixFieldMap fields) {
        super(fields);
        strategiesId = FixTags.pdfRowIdentifier.readRawValue(fields);
        // fromCode yields null when the code is not one of the registered scanner types, so
        // scannerType can be null.
        scannerType = ScannerType.fromCode(FixTags.pdfScannerType.readRawValue(fields));
        final FieldTokenizer tk = new FieldTokenizer(FixTags.pdfRowContent.readRawValue(fields), "|");
        while(tk.hasMoreTokens()) {
            final String pt = tk.nextToken();
            // each point is encoded as "y#x"
            final String y = pt.substring(0, pt.indexOf("#"));
            final String x = pt.substring(pt.indexOf("#") + 1, pt.length());
            points.add(new PerformancePoint(y, x));
        }
    }

    public ScannerType getScannerType() {
        return scannerType;
    }

    public String getStrategiesId() {
        return strategiesId;
    }

    public List<PerformancePoint> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return "PdfPerformanceDetailsReply [m_scannerType=" + scannerType + ", m_strategiesId=" + strategiesId + ", m_points=" + points + "]";
    }
}
