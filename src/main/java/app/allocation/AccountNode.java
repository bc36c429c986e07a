/*
 * A message with an empty tag that also holds an ordered list of child messages, filled row by row
 * in AllocationAccounts.
 */
package app.allocation;

import app.ObjectVector;
import messages.Message2;
import messages.core.StringTag;

public class AccountNode extends Message2 {
    private final ObjectVector children = new ObjectVector();

    public AccountNode() {
        super("");
    }

    public ObjectVector getChildren() {
        return children;
    }

    public void addChild(final Message2 child) {
        children.addElement(child);
    }

    /**
     * Requires at least one field, and the first must be a StringTag; its value is the title.
     */
    public String getTitle() {
        return ((StringTag)getFields().elementAt(0)).getValue();
    }
}
