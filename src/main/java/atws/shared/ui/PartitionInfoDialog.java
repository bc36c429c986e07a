/*
 * Builds a non-cancelable info dialog about account partitions whose message first names the
 * partition and marketplace items as plain text. When the dialog is shown, it subscribes through
 * OcraHandler for the marketplace keys. Links found in the reply are posted to the UI thread, and
 * the message is rebuilt with them. OK or back dismisses it, and dismissal asks
 * FeatureIntroManager to show any requested intro for the activity's intent. The static show
 * method only builds the dialog; the caller must show the returned Dialog for the subscription to
 * start.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import pricing.OcraHandler;

import app.subscription.ContactLink;
import app.subscription.MarketplaceRequest;
import app.subscription.SubscriptionListener;

import java.util.List;
import java.util.Map;

public class PartitionInfoDialog extends SafeAlertDialog {
    /**
     * Inflated during field initialization, which runs after the superclass constructor and before
     * setView in the constructor body; getLayoutId lets a subclass choose another layout.
     */
    private View content = getLayoutInflater().inflate(getLayoutId(), null);

    protected int getLayoutId() {
        return LayoutIds.partition_info_disclaimer;
    }

    @Override
    public View getContentView() {
        return content;
    }

    public static Dialog show(final Activity activity) {
        final PartitionInfoDialog dialog = new PartitionInfoDialog(activity);

        final TextView subheader = (TextView) dialog.getContentView().findViewById(ViewIds.subheader);
        subheader.setText("(" + ResourceLookup.getString(StringRes.ACCOUNT_PARTITIONS) + ")");
        final TextView message = (TextView) dialog.getContentView().findViewById(ViewIds.message);
        // The format gets a double line break and the two names; the same format is reused once
        // links arrive, so only the names change.
        String text = ResourceLookup.getFormattedString(StringRes.PARTITIONS_INFO_MESSAGE, "<br/><br/>", ResourceLookup.getString(StringRes.ACCOUNT_PARTITIONS),
                ResourceLookup.getString(StringRes.INVERSTORS_MARKETPLACE));
        message.setText(ViewUtils.fromHtml(text));
        loadPartitionLinks(dialog, message);
        return dialog;
    }

    private static void loadPartitionLinks(Dialog dialog, final TextView message) {
        // Subscribing in the show listener means no request is made for a dialog that is built but
        // never shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                OcraHandler.getInstance().subscribe(MarketplaceRequest.MARKETPLACE_KEYS, new SubscriptionListener() {
                    @Override
                    public void onUpdate(final Map<String, List<ContactLink>> contactLinkMap) {
                        // The callback's thread is not assumed; the TextView is changed only
                        // inside the posted runnable.
                        ViewUtils.postOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // With a null map the plain-text message stays as it is.
                                if (contactLinkMap != null) {
                                    String marketplaceText = ResourceLookup.getString(StringRes.INVERSTORS_MARKETPLACE);
                                    String partitionText = ResourceLookup.getString(StringRes.ACCOUNT_PARTITIONS);

                                    // Key 0 is the marketplace and key 1 the partition; each name
                                    // becomes a link only if its contact link is found. For
                                    // example, if only the marketplace link exists, only that name
                                    // is linked.
                                    ContactLink marketplace = OcraHandler.findContactLink(MarketplaceRequest.MARKETPLACE_KEYS[0], contactLinkMap);
                                    if (marketplace != null)
                                        marketplaceText = "<a href=\"" + marketplace.getTarget() + "\">" + ResourceLookup.getString(StringRes.INVERSTORS_MARKETPLACE) + "</a>";

                                    ContactLink partition = OcraHandler.findContactLink(MarketplaceRequest.MARKETPLACE_KEYS[1], contactLinkMap);
                                    if (partition != null)
                                        partitionText = "<a href=\"" + partition.getTarget() + "\">" + ResourceLookup.getString(StringRes.ACCOUNT_PARTITIONS) + "</a>";

                                    message.setClickable(true);
                                    String text = ResourceLookup.getFormattedString(StringRes.PARTITIONS_INFO_MESSAGE, "<br/><br/>", partitionText, marketplaceText);

                                    message.setText(ViewUtils.fromHtml(text));
                                    message.setMovementMethod(null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        // A failed lookup is only logged; the dialog keeps the plain-text message.
                        LogUtils.logFailure("getting Investors' Marketplace link and Account Partition link failed due to " + errMsg);
                    }
                });
            }
        });
    }

    public PartitionInfoDialog(final Activity activity) {
        super(activity);

        setView(content);
        // Not cancelable, so a touch outside does not close it; back is handled in onBackPressed.
        setCancelable(false);

        setButton(
                DialogInterface.BUTTON_POSITIVE,
                ResourceLookup.getString(StringRes.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs on every dismissal, whether from OK or the back key.
                FeatureIntroManager.INSTANCE.showIfRequested(activity, activity.getIntent());
            }
        });
    }

    /**
     * Dialog.onBackPressed cancels only cancelable dialogs, so the explicit dismiss is what lets
     * back close this one.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        this.dismiss();
    }
}
