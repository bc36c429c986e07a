/*
 * Receives the PDF controller's parsed replies, with one callback per reply kind, plus every
 * error.
 */
package app.pdf;

import messages.MessageProxy;

public interface PdfListener {

	void onStrategyValues(PdfStrategyValues pdfStrategyValues);

	void onContractChange(PdfContractChange pdfContractChange);

	void onRiskReply(PdfRiskMessage riskReply);

	void onBounds(PdfPerformanceDetailsReply performanceDetailsReply);

	void onStrategyRows(PdfStrategiesReply scanReply);

	void onStrategyDetails(PdfStrategyDetailsReply scanReply);

	/**
	 * fromController is true for errors raised by the controller itself, which pass -1 and no type
	 * or response.
	 */
	void onError(String commandType, String errorText, Integer errorCode, boolean fromController, MessageProxy response);

}
