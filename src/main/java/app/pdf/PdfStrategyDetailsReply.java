/*
 * Strategy details reply parsed into rows by StrategyRowsReply; detailsCode is copied from the
 * request's value when the class is initialized.
 */
package app.pdf;

import messages.MessageProxy;

public class PdfStrategyDetailsReply extends StrategyRowsReply {

    public static final String detailsCode = PdfStrategyDetailsRequest.detailsCode;

    public PdfStrategyDetailsReply(MessageProxy msg, PdfStrategyRow headerRow) {
        super(msg, headerRow);
    }

    @Override
    public String toString() {
        return "PdfStrategyDetailsReply [m_rows=" + getRows() + "]";
    }
}
