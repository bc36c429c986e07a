package reports;

import messages.Message2;
import messages.core.FixTags;

/**
 * Requests a report. When no reply is wanted the server only records the request; the detailed
 * flag asks for the full report rather than its summary.
 */
public class ReportRequest extends Message2 {
    private final boolean replyWanted;
    private final boolean detailed;

    private ReportRequest(boolean replyWanted, boolean detailed) {
        super("RP");
        this.replyWanted = replyWanted;
        this.detailed = detailed;
    }

    public static ReportRequest create(boolean replyWanted, boolean detailed) {
        ReportRequest request = new ReportRequest(replyWanted, detailed);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.isOn.appendBoolean(msg, replyWanted);
        FixTags.reqMore.appendBoolean(msg, detailed);
    }
}
