/*
 * Collects the messages, button labels, descriptions and per-message suppression checks that an
 * order confirmation needs. It then builds and shows the dialog and turns the user's answer into
 * result flags. The constructor fills these parallel lists once, and createDialog picks a
 * multi-message or single-message dialog from the message count. computeResult reads the same
 * checks after the dialog is answered. Subclasses supply only the selection listener.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;

import app.LogUtils;
import app.order.OrderDetails;
import atws.shared.AppResources;
import atws.shared.dialog.ConfirmationRegistry;
import atws.shared.dialog.MultiMessageDialog;
import atws.shared.dialog.SuppressibleButtonDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the confirmation dialog for a set of order messages and computes the result flags from the user's choice.
 */
public abstract class MessageDialogBuilder {

    private final List<String> messages = new ArrayList<String>();
    private final List<String> buttonLabels = new ArrayList<String>();
    private final List<String> details = new ArrayList<String>();
    private final List<Boolean> checks = new ArrayList<Boolean>();

    private final List<String> buttons = new ArrayList<String>();
    private final ArrayList<String> scrollableButtons;
    private boolean suppressible;
    private String title;
    private boolean extraLinks;
    private List<String> linkTexts;

    public MessageDialogBuilder(String[] buttons, String[] scrollableButtons, List<String> orderMessages, List<String> orderButtonLabels, List<String> descriptions,
                                String title, boolean canSuppress, boolean shouldShowLinks, List<String> linkTexts) {
        Collections.addAll(this.buttons, buttons);
        if (scrollableButtons != null) {
            this.scrollableButtons = new ArrayList<>();
            Collections.addAll(this.scrollableButtons, scrollableButtons);
        } else {
            this.scrollableButtons = null;
        }

        checks.clear();
        messages.addAll(orderMessages);
        // With no message ids but explicit labels, labels and descriptions are copied as given and
        // suppression is off. Otherwise each id gets one entry in every list.
        if (LogUtils.isEmpty(messages) && !LogUtils.isEmpty(orderButtonLabels)) {
            // no message ids: labels and descriptions are used as given
            suppressible = false;
            buttonLabels.addAll(orderButtonLabels);
            if (!LogUtils.isEmpty(descriptions)) {
                details.addAll(descriptions);
            }
        } else {
            for (int i = 0; i < messages.size(); i++) {
                String messageId = messages.get(i);
                ConfirmationRegistry.ConfirmationMessage message = ConfirmationRegistry.getById(messageId);
                if (message != null) {
                    buttonLabels.add(message.getLabel());
                    details.add(message.getConfirmText());
                } else {
                    // Example: ids a and b, where a is registered and b is not, with one given
                    // label L. Labels become a's registry label and null, since index 1 is past
                    // the given labels; details become a's confirm text and null.
                    String buttonLbl = i < orderButtonLabels.size() ? orderButtonLabels.get(i) : null;
                    buttonLabels.add(buttonLbl);
                    details.add(null);
                }
                // One check is added per id, so checks has the same length as messages.
                checks.add(SuppressibleButtonDialog.isSuppressible(messageId));
            }
            suppressible = canSuppress;
        }
        this.title = title;
        this.extraLinks = shouldShowLinks;
        this.linkTexts = linkTexts;
    }

    public String getTitle() {
        return title;
    }

    public List<Boolean> getChecks() {
        return checks;
    }

    protected abstract SuppressibleButtonDialog.SelectionListener createSelectionListener(SuppressibleButtonDialog dialog);

    public SuppressibleButtonDialog createDialog(Activity activity, int requestCode, boolean temporarySuppress) {
        // The scrollable-buttons layout is used when links are requested.
        int layoutId = extraLinks ? AppResources.LayoutIds.message_suppressible_scrollable_buttons : AppResources.LayoutIds.message_suppressible_buttons;

        SuppressibleButtonDialog dialog;
        boolean showDefaultTitle = false;
        if (messages.size() > 1) {
            // multi-message case
            dialog = new MultiMessageDialog(activity, requestCode, messages, suppressible, temporarySuppress, layoutId, buttonLabels, linkTexts, details, buttons);
            showDefaultTitle = true;
            // The confirm title is used only when no message has description text.
            for (String msg : details) {
                if (!LogUtils.isEmpty((CharSequence) msg)) {
                    showDefaultTitle = false; // a message with a description keeps the dialog without the default title
                    break;
                }
            }
        } else {
            dialog = new SuppressibleButtonDialog(activity, requestCode, messages.isEmpty() ? null : messages.get(0), suppressible, temporarySuppress, layoutId, buttons);
            // The first label is rendered as HTML, so buttonLabels needs at least one entry on
            // this path.
            dialog.setLabel(ViewUtils.fromHtml(buttonLabels.get(0)));
            if (!LogUtils.isEmpty(linkTexts)) {
                // The first link text becomes the href of an anchor inside the localized
                // further-information sentence.
                String msgSfx = ResourceLookup.getFormattedString(
                        AppResources.Strings.FURTHER_INFORMATION_IS_AVAILABLE_HERE, new Object[]{"<a href=\"" + linkTexts.get(0) + "\">", "</a>"});
                dialog.appendLink(ViewUtils.fromHtml(msgSfx), true);
            }
            // A non-empty first description replaces the default title; otherwise the confirm
            // title is set.
            String description = LogUtils.isEmpty(details) ? null : details.get(0);
            if (!LogUtils.isEmpty((CharSequence) description)) {
                dialog.setDescription(description);
                showDefaultTitle = false;
            } else {
                showDefaultTitle = true;
            }
        }

        if (showDefaultTitle) {
            dialog.setTitle(ResourceLookup.getString(AppResources.Strings.CONFIRM));
        }
        // The subclass creates the listener for this dialog instance.
        dialog.show(buttons, scrollableButtons, null, createSelectionListener(dialog));
        return dialog;
    }

    protected int computeResult(SuppressibleButtonDialog dialog) {
        // Suppression is implied only when every message is suppressible: checks true, true give
        // true; true, false give false; and an empty list gives false.
        boolean yesToAllSuppressible = !LogUtils.isEmpty(getChecks());
        for (boolean b : getChecks()) {
            yesToAllSuppressible = yesToAllSuppressible && b;
        }

        // The flags combine whether the dialog is still showing with whether suppression was
        // ticked or implied by all checks.
        return OrderDetails.buildFlags(dialog.isShowing(), dialog.isSuppressChecked() || yesToAllSuppressible);
    }

}
