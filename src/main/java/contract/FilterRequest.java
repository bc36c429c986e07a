package contract;

import messages.Message2;
import messages.core.FixTags;

/**
 * Asks for the filters (issuers, ratings, maturities...) a bond search can be narrowed by.
 */
public class FilterRequest extends Message2 {
    private final String id;

    private FilterRequest(String id) {
        super("h");
        this.id = id;
    }

    public static FilterRequest create(String id) {
        FilterRequest request = new FilterRequest(id);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.subType.append(msg, "F");
        FixTags.bondIssuer.append(msg, id);
    }
}
