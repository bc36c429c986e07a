/*
 * Shows a server prompt as a confirmation dialog titled with the CONFIRM string, with the
 * request's options as choices. Picking one runs onBeforeConfirm and then sends a new
 * PromptRequest back through TradingControl. That request carries the original request id and the
 * selected value.
 */
package atws.shared.ui;

import android.app.Activity;

import atws.shared.AppResources.StringRes;
import atws.shared.dialog.SuppressibleButtonDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import contract.PromptRequest;

public class ConfirmDialog extends SuppressibleButtonDialog {
    /**
     * Hook called on selection, before the answer is resubmitted; it does nothing here, so
     * subclasses can override it to add a step.
     */
    protected void onBeforeConfirm(Activity activity) {
    }

    public ConfirmDialog(final Activity activity, int contentViewId, final PromptRequest prompt, boolean wrapButtonsAsRadioGroup) {
        // The suppression checkbox is offered only when the prompt lists at least one suppressible
        // button.
        super(activity, contentViewId, prompt.getMessageId(), !prompt.getSuppressibleButtons().isEmpty(), false);

        CharSequence message = ViewUtils.fromHtml(prompt.getMessage());
        setMessage(message);
        setTitle(ResourceLookup.getString(StringRes.CONFIRM));
        show(prompt.getOptionsList(), null, null, new SelectionListener() {
            @Override
            public void onSelected(String selectedValue) {
                onBeforeConfirm(activity);
                resubmit(prompt, selectedValue);
            }
        });
    }

    /**
     * Answers by request id, so the server can match the chosen value to the prompt that asked for
     * it.
     */
    protected void resubmit(PromptRequest prompt, String selectedValue) {
        TradingControl.getInstance().sendRequest(new PromptRequest(prompt.getRequestId(), selectedValue), null);
    }
}
