package contract;

import app.LogUtils;
import messages.Message2;
import messages.core.FixTags;

/**
 * Asks for the call and put strikes of a contract's option chain for one expiry (the expiry is
 * part of the contract key).
 */
public class StrikesRequest extends Message2 {
    private final String conidex;
    private final SecType secType;
    private final String strikeType;

    private StrikesRequest(String conidex, SecType secType, String strikeType) {
        super("h");
        this.conidex = conidex;
        this.secType = secType;
        this.strikeType = strikeType;
    }

    public static StrikesRequest create(String conidex, SecType secType, String strikeType) {
        StrikesRequest request = new StrikesRequest(conidex, secType, strikeType);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.conidex.append(msg, conidex);
        FixTags.subType.append(msg, "S");
        if (secType != null && SecType.isKnown(secType)) {
            FixTags.secType.append(msg, secType.getCode());
        }
        if (LogUtils.isNotEmpty(strikeType)) {
            FixTags.right.append(msg, strikeType);
        }
    }
}
