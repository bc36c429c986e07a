/*
 * Builds an "ag" message that may carry an allocation type, and recognises on-demand tags: "ag"
 * plus the model and custom tags of AccountModelNode.
 */
package app.allocation;

import app.LogUtils;
import com.connection.connect.FixMessage;
import messages.Message2;
import messages.core.FixTags;

import java.util.Arrays;

public class AccountOnDemandNode extends Message2 implements FixMessage {

    private final AllocationDetailsHolder.AllocationType type;

    public static boolean isOnDemandGroup(String tag) {
        return LogUtils.equalsNullSafe(tag, "ag");
    }

    public static boolean isOnDemandNode(String tag) {
        return isOnDemandGroup(tag) || AccountModelNode.isModelOrCustom(tag);
    }

    public AccountOnDemandNode() {
        this(AllocationDetailsHolder.AllocationType.UNKNOWN);
    }

    /**
     * Types other than UNKNOWN, GROUP and PROFILE are logged as failures but still accepted and
     * written. Only UNKNOWN leaves the type field out, which is what the no-argument constructor
     * produces.
     */
    public AccountOnDemandNode(AllocationDetailsHolder.AllocationType type) {
        super("ag");
        this.type = type;
        if (this.type != AllocationDetailsHolder.AllocationType.UNKNOWN && this.type != AllocationDetailsHolder.AllocationType.GROUP && this.type != AllocationDetailsHolder.AllocationType.PROFILE) {
            LogUtils.logFailure(String.format("AccountOnDemandGroupAndProfile: %s are expected only", Arrays.asList(AllocationDetailsHolder.AllocationType.GROUP, AllocationDetailsHolder.AllocationType.PROFILE)));
        }

        if (this.type != AllocationDetailsHolder.AllocationType.UNKNOWN) {
            addField(FixTags.allocationType.parseField(this.type.getCode()));
        }
    }
}
