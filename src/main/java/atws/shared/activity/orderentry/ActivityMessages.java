package atws.shared.activity.orderentry;

import messages.Message2;

/**
 * Every subclass is built with the fixed tag "ap".
 */
public abstract class ActivityMessages extends Message2 {

    public ActivityMessages() {
        super("ap");
    }

}
