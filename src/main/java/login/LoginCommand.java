package login;

import app.handlers.AbstractFixHandler;
import commands.Command;
import com.connection.util.BaseUtils;
import com.connection.util.StatusCodeWithFlag;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.LoginErrors;

/**
 * Reads the reply to a login and tells the processor what it means: a redirect to another host, a
 * competing session, a failure with its code, or a successful login.
 */
public class LoginCommand extends AbstractFixHandler implements Command {
    private final LoginProcessor processor;

    public LoginCommand(LoginProcessor processor) {
        this.processor = processor;
    }

    public LoginProcessor processor() {
        return processor;
    }

    /**
     * A reply that carries a step of the auth exchange (the auth start or an auth message) is not
     * the login's result: it goes on to the auth, and the command waits for the next reply.
     */
    @Override
    public void onMessage(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        if (BaseUtils.isNotEmpty(FixTags.authParams.readString(fields)) || BaseUtils.isNotEmpty(FixTags.authMessage.readString(fields))) {
            processor.onAuthMessage(this, msg);
        } else {
            super.onMessage(msg);
        }
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        String peer = FixTags.redirectPeer.readStringIn(msg.getFields());
        if (BaseUtils.isNotEmpty(peer)) {
            processor.onRedirect(peer);
        } else {
            processor.onLoginSuccess(new LoginResponse(msg));
        }
    }

    /**
     * A redirect takes priority over the error of the same reply, and a competing session over a
     * plain failure.
     */
    @Override
    protected void dispatchText(String errorMsg, MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        String peer = FixTags.redirectPeer.readStringIn(fields);
        if (BaseUtils.isNotEmpty(peer)) {
            processor.onRedirect(peer);
        } else if (FixTags.competition.isTrueIn(fields)) {
            processor.onCompetition(errorMsg);
        } else {
            Integer code = FixTags.errorCode.readIntIn(fields);
            processor.onLoginFailed(LoginErrors.forCode(code, errorMsg, FixTags.url.readStringIn(fields)));
        }
    }

    @Override
    public void handleText(String errorMsg) {
        processor.onLoginFailed(new StatusCodeWithFlag(errorMsg));
    }
}
