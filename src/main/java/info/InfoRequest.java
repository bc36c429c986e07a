package info;

import messages.Message2;

/**
 * Asks for the session information; the request carries nothing but its id.
 */
public class InfoRequest extends Message2 {

    private InfoRequest() {
        super("IN");
    }

    public static InfoRequest create() {
        InfoRequest request = new InfoRequest();
        request.assignId();
        return request;
    }
}
