/*
 * Strategies reply whose rows are parsed by StrategyRowsReply; its code is copied from the
 * request's strategiesCode when the class is initialized.
 */
package app.pdf;

import messages.MessageProxy;

public class PdfStrategiesReply extends StrategyRowsReply {

    public static final String strategiesCode = PdfStrategiesRequest.strategiesCode;

    public PdfStrategiesReply(MessageProxy msg, PdfStrategyRow headerRow) {
        super(msg, headerRow);
    }

    @Override
    public String toString() {
        return "PdfStrategiesReply [m_rows=" + getRows() + "]";
    }
}
