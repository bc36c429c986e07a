package query;

import messages.Message2;
import messages.core.FixTags;

public class QueryRequestFactory extends Message2 {

    public QueryRequestFactory() {
        super("Q");
    }

    /**
     * Builds the request.
     *
     * @param conidex Conid represented by conid index expression
     * @return created {@link QueryRequestFactory}
     */
    public static QueryRequestFactory create(String conidex) {
        QueryRequestFactory builder = new QueryRequestFactory();

        // The id is assigned before fields are added, so every request built here carries its own
        // id.
        builder.assignId();

        builder.addField(FixTags.conidex.field(conidex));

        // The request is always marked as a combo with futures legs and secondary version 2; only
        // the conidex varies per call.
        builder.addField(FixTags.secType.field("BAG"));

        builder.addField(FixTags.comboLegType.field("FUT"));

        builder.addField(FixTags.versionSecondary.intField(2));

        return builder;
    }

}
