/*
 * Builds "am" (model) and "ac" (custom) messages that are stamped with an id and optionally tied
 * to a parent allocation id, and offers tag tests that recognise them.
 */
package app.allocation;

import app.LogUtils;
import com.connection.connect.FixMessage;
import messages.Message2;
import messages.core.FixTags;

public class AccountModelNode extends Message2 implements FixMessage {

    public static boolean isModelAccount(String tag) {
        return LogUtils.equalsNullSafe(tag, "am");
    }

    public static boolean isCustomAccount(String tag) {
        return LogUtils.equalsNullSafe(tag, "ac");
    }

    public static boolean isModelOrCustom(String tag) {
        return isModelAccount(tag) || isCustomAccount(tag);
    }

    /**
     * A model or custom allocation request, i.e. one asked for the children of a parent
     * allocation.
     */
    public static boolean isSubAllocationRequest(String tag) {
        // Matches exactly the tags accepted by isModelOrCustom.
        return isModelOrCustom(tag);
    }

    /**
     * The id is assigned during construction, and the parent allocation id field is added only
     * when the given id is not empty; createEmptyModel passes null here.
     */
    private AccountModelNode(String tag, String parentAllocationId) {
        super(tag);
        assignId();
        if (!LogUtils.isEmpty(parentAllocationId)) {
            addField(FixTags.parentLevelAllocationId.createField(parentAllocationId));
        }
    }

    public static AccountModelNode createEmptyModel() {
        return createModel(null);
    }

    public static AccountModelNode createModel(String parentAllocationId) {
        return new AccountModelNode("am", parentAllocationId);
    }

    public static AccountModelNode createCustom(String parentAllocationId) {
        return new AccountModelNode("ac", parentAllocationId);
    }
}
