package research;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Reads the research type and its JSON body from the reply and hands them on.
 */
public class ResearchHandler extends AbstractFixHandler implements Command {
    private final ResearchCallback callback;

    public ResearchHandler(ResearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onResearch(FixTags.contractResearchType.readStringIn(msg.getFields()),
                FixTags.jsonPayload.readStringIn(msg.getFields()));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
