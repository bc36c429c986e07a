/*
 * Shows the futures rollover prompt at the head of ResponseQueue in a confirm dialog. create only
 * peeks at the queue, and onBeforeConfirm removes the prompt; link taps in the message or title
 * run that same method. If more prompts remain, the next one is shown through RolloverProcessor
 * once this dialog has been removed.
 */
package atws.shared.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.ui.ConfirmDialog;
import atws.shared.ui.component.LinkTextView;

import contract.PromptRequest;
import marketdata.ResponseQueue;

/**
 * Dialog shown for a futures rollover; when more are queued, the next one
 * is shown after this one is confirmed.
 */
public class FutureRollDialog extends ConfirmDialog {

    public static Dialog create(Activity owner) {
        LogUtils.logMessage("FutureRollDialog.create() activity=" + owner);
        Dialog dialog;
        // peek leaves the prompt queued; when the queue is empty, create returns null instead of a
        // dialog.
        PromptRequest prompt = ResponseQueue.getInstance().peek();
        if (prompt == null) {
            LogUtils.logFailure("Prompt Message is null");
            dialog = null;
        } else {
            dialog = new FutureRollDialog(owner, prompt);
        }
        return dialog;
    }

    private FutureRollDialog(final Activity activity, PromptRequest prompt) {
        super(activity, 60, prompt, false);
        Runnable onBeforeConfirm = new Runnable() {
            @Override
            public void run() {
                onBeforeConfirm(getOwnerActivity());
            }
        };
        View messageView = getContentView().findViewById(AppResources.ViewIds.label);
        // Only views that are LinkTextView instances get the link action; other views are left
        // unchanged.
        View titleView = findViewById(android.R.id.title);
        if (messageView instanceof LinkTextView) {
            ((LinkTextView) messageView).setLinkAction(onBeforeConfirm, false);
        }
        if (titleView instanceof LinkTextView) {
            ((LinkTextView) titleView).setLinkAction(onBeforeConfirm, false);
        }
    }

    @Override
    protected void onBeforeConfirm(final Activity activity) {
        // dequeue drops the current prompt and reports whether more are waiting.
        final boolean haveMore = ResponseQueue.getInstance().dequeue();
        LogUtils.logMessage("FutureRollDialog.onFutRollOk() haveMore=" + haveMore);
        activity.removeDialog(60);
        if (haveMore) {
            // Posting to the decor view moves the display of the next prompt to a later pass of
            // the UI thread, after this dialog's removeDialog has been handled.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logMessage("  show more FutRollDialog");
                    RolloverProcessor.showIfMore(activity);
                }
            });
        }
    }
}
