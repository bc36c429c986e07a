/*
 * Runs as a standalone IbKey screen opened by a view intent whose URI path carries a session id,
 * and hands that id to the controller that runs the new-password flow. createFragmentController
 * only delegates to createController. createController trims the path and builds the controller.
 * For any other intent action it logs a failure, finishes the activity and returns null.
 */
package atws.activity.ibkey.newpassword;

import android.content.Intent;
import android.os.Bundle;

import app.LogUtils;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;

public class IbKeyNewPasswordActivity extends IbKeyBaseActivity {

    @Override
    protected IbKeyFragmentController createFragmentController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return createController(savedInstanceState, activity, containerId);
    }

    @Override
    protected boolean isStandalone() {
        return true;
    }

    protected IbKeyNewPasswordController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        IbKeyNewPasswordController ibKeyNewPasswordController = null;

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // For example, a path of "/abc123" gives the session id "abc123"; a path without a
            // leading slash is used unchanged.
            String sessionId = intent.getData().getPath();

            // The isEmpty check comes first so that charAt(0) is never called on an empty path.
            if (!sessionId.isEmpty() && sessionId.charAt(0) == '/') {
                // The session id is the path without its leading "/".
                sessionId = sessionId.substring(1);
            } else {
                LOG.logMessage("IbKeyNewPasswordActivity is started and received \"path\" (" + sessionId + ") doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
            }
            ibKeyNewPasswordController = new IbKeyNewPasswordController(savedInstanceState, activity, containerId,
                    sessionId);
        } else {
            LogUtils.logFailure("IbKeyNewPasswordActivity has been started without Intent.ACTION_VIEW.");
            // The activity closes, and null is returned to the base class as the controller.
            finish();
        }
        return ibKeyNewPasswordController;
    }
}
