/*
 * Feeds replies for PDF requests into its controller. Full replies go to handleReply; error text
 * goes to handleError with the reply's message type, or with no type when only text arrives.
 */
package app.pdf;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import messages.MessageProxy;

public class PdfListenerAdapter extends AbstractFixHandler implements JsonResponseHandler{

	private final PdfController controller;

	public PdfListenerAdapter(PdfController controller) {
		this.controller = controller;
	}

	@Override
	protected void handleMessage(MessageProxy proxy) {
		controller.handleReply(proxy);
	}

	@Override
	protected void dispatchText(String text, MessageProxy response) {
		controller.handleError(text, response.getValue(35), response);
	}

	@Override
	protected void handleText(String text) {
		controller.handleError(text, null, null);
	}

	/**
	 * Lets callers check a type through the adapter by delegating to the controller.
	 */
	public static boolean isPdfMessage(String type){
		return PdfController.isPdfMessage(type);
	}

}
