/*
 * Builds an "n" message whose body carries an account, a sub type and a secondary version of 1.
 */
package app.allocation;

import messages.Message2;
import messages.core.FixTags;

/**
 * Message "n" carrying an account and its sub type.
 */
public class AccountDetailNode extends Message2 {

    public AccountDetailNode() {
        super("n");
    }

    /**
     * An anonymous subclass captures the arguments and writes account, sub type and then version;
     * the id is assigned before the node is returned.
     */
    public static AccountDetailNode create(final String account, final String subType) {
        AccountDetailNode node = new AccountDetailNode() {
            @Override
            public void appendBody(StringBuffer buffer) {
                FixTags.account.appendValue(buffer, account);
                FixTags.subType.appendValue(buffer, subType);
                FixTags.versionSecondary.appendValue(buffer, 1);
            }
        };
        node.assignId();
        return node;
    }

}
