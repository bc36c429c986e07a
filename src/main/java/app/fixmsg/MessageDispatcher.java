/*
 * Routes each incoming message by its sub-type field to one abstract handler. The message is first
 * parsed into the matching Account, Bulletin, UserMessage or RejectMessage.
 */
package app.fixmsg;

import app.LogUtils;
import messages.MessageProxy;
import messages.core.FixTags;

public abstract class MessageDispatcher {

    protected abstract void onHeartbeat();

    protected abstract void onAccount(Account account);

    protected abstract void onReject(RejectMessage reject);

    protected abstract void onBulletin(Bulletin bulletin);

    protected abstract void onUserMessage(UserMessage userMessage);

    /**
     * Sub-types T, M, B, U and F map to heartbeat, account, bulletin, user message and reject. Any
     * other or missing sub-type is dropped without a call.
     */
    public void dispatch(final MessageProxy message) {
        final String subType = FixTags.subType.extract(message.getFields());
        if (LogUtils.equalsText(subType, "T")) {
            this.onHeartbeat();
        } else if (LogUtils.equalsText(subType, "M")) {
            this.onAccount(new Account(message));
        } else if (LogUtils.equalsText(subType, "B")) {
            this.onBulletin(new Bulletin(message));
        } else if (LogUtils.equalsText(subType, "U")) {
            this.onUserMessage(new UserMessage(message));
        } else if (LogUtils.equalsText(subType, "F")) {
            this.onReject(new RejectMessage(message));
        }
    }
}
