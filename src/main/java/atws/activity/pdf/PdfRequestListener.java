package atws.activity.pdf;

import java.util.HashSet;
import java.util.Set;

import app.pdf.PdfPerformanceDetailsReply;
import app.pdf.PdfRiskMessage;
import app.pdf.PdfStrategiesReply;
import app.pdf.PdfStrategyDetailsReply;

import messages.MessageProxy;

/**
 * Base for PDF request callbacks; it only accepts the message types given to the constructor.
 */
public abstract class PdfRequestListener {
    public static String riskType = PdfRiskMessage.typeCode;
    public static String puType = "PU";
    public static String pmPcType = "PM_PC";
    public static String strategiesType = PdfStrategiesReply.strategiesCode;
    public static String detailsType = PdfStrategyDetailsReply.detailsCode;
    public static String ppType = "PP";

    /** The strategies list of the forecast arrived (or its request failed). */
    public static final String KEY_SYMBOL = PdfStrategiesReply.strategiesCode;
    /** The performance curve of a strategy arrived (or its request failed). */
    public static final String KEY_STRATEGY = PdfPerformanceDetailsReply.presetCode;
    /** The chart must be redrawn: the underlying's quote (risk status) or bounds arrived. */
    public static final String TYPE_REDRAW = PdfPerformanceDetailsReply.presetCode;
    /** The chart's values arrived for the contract shown. */
    public static final String TYPE_UPDATE = "PM_PC";

    private final Set<String> allowedTypes = new HashSet<String>();

    /**
     * Duplicate types collapse in the set; an empty array means no type is accepted.
     */
    public PdfRequestListener(String[] _requestTypes) {
        for (String type : _requestTypes) {
            allowedTypes.add(type);
        }
    }

    public final boolean isAllowed(String msgType) {
        return allowedTypes.contains(msgType);
    }

    public abstract void onSymbolLoaded(String symbol);

    public abstract void onLoadError(String titleText, String textToShow, Integer errorCode, boolean logout, MessageProxy messageProxy);
}
