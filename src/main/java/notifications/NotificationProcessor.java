package notifications;

import app.fixmsg.Bulletin;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Sorts the notifications the server pushes by their sub type and hands each to its method: "N"
 * notices, "P" prompts, "B" bulletins, "M" messages; any other sub type is a generic
 * notification that only says something changed.
 */
public abstract class NotificationProcessor {

    public void process(MessageProxy msg) {
        String subType = FixTags.subType.readStringIn(msg.getFields());
        if ("N".equals(subType)) {
            onNotice(new Notice(msg));
        } else if ("P".equals(subType)) {
            onPrompt(new Prompt(msg));
        } else if ("B".equals(subType)) {
            onBulletin(new Bulletin(msg));
        } else if ("M".equals(subType)) {
            onMessage(new ServerMessage(msg));
        } else {
            onGenericNotification();
        }
    }

    protected abstract void onGenericNotification();

    protected abstract void onNotice(Notice notice);

    protected abstract void onPrompt(Prompt prompt);

    protected abstract void onBulletin(Bulletin bulletin);

    protected abstract void onMessage(ServerMessage message);
}
