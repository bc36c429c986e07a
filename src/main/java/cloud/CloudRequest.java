/*
 * Builds a "CL" message whose body carries all request parameters as one JSON payload field;
 * create is the only way to obtain one.
 */
package cloud;

import messages.Message2;
import messages.core.FixTags;
import utils.Parameters;

/**
 * A cloud storage request; its parameters travel as one JSON payload.
 */
public class CloudRequest extends Message2 {
    private final Parameters parameters;

    private CloudRequest(Parameters parameters) {
        super("CL");
        this.parameters = parameters;
    }

    /**
     * Assigns the message id right after construction, so every request handed out already has its
     * id.
     */
    public static CloudRequest create(Parameters parameters) {
        CloudRequest request = new CloudRequest(parameters);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.jsonPayload.appendString(msg, parameters.toJson());
    }
}
