package atws.activity.pdf;

import java.util.HashSet;
import java.util.Set;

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

    /** A new symbol was loaded: its contract and expiries changed. */
    public static final String KEY_SYMBOL = "PU";
    /** The strategies list of the forecast arrived. */
    public static final String KEY_STRATEGY = PdfStrategiesReply.strategiesCode;
    /** The chart must be redrawn from scratch: the contract changed. */
    public static final String TYPE_REDRAW = "PU";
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
