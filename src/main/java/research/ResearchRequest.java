/*
 * Builds the research request of type "RS", whose body carries only the conidex. The private
 * constructor makes create the only way in, and create assigns the id.
 */
package research;

import messages.Message2;
import messages.core.FixTags;

/**
 * Requests the research of one contract, named by its conidex.
 */
public class ResearchRequest extends Message2 {
    private final String conidex;

    private ResearchRequest(String conidex) {
        super("RS");
        this.conidex = conidex;
    }

    public static ResearchRequest create(String conidex) {
        ResearchRequest request = new ResearchRequest(conidex);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.conidex.appendString(msg, conidex);
    }
}
