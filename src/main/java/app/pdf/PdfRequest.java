/*
 * Base for PDF requests. The message type comes from the subclass, and an id is assigned on
 * construction.
 */
package app.pdf;

import app.handlers.NamedCapability;
import app.handlers.StatusHandler;
import messages.Message2;

public class PdfRequest extends Message2 implements StatusHandler, NamedCapability {

    public static String commandType = "PDF_COMMAND_TYPE";

    public PdfRequest(String commandType) {
        super(commandType);
        assignId();
    }

    /**
     * Returns the static name, not the message type passed to the constructor, whose parameter
     * shadows this field.
     */
    @Override
    public String getName() {
        return commandType;
    }
}
