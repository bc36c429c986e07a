/*
 * Shows the help screen's contact links, fetched from TradingControl, with phone entries placed
 * before URL entries. loadLinks requests the data, and both its success and error callbacks pass a
 * list to addLinks inside runOnUi. Tapping a row opens a URL through the app host or opens the
 * dialer for a phone entry; rows without a target go to the base click handler. Phone rows get a
 * make-call suffix in their label.
 */
package atws.shared.activity.links2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;

import app.alerts.QuoteCallback;
import app.subscription.ContactLink;
import atws.shared.AppResources.StringRes;
import atws.shared.activity.links.LinksBase;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import pricing.TradingControl;

public class PrivateLabelActivity extends LinksBase {

    @Override
    public AdapterView.OnItemClickListener createClickListener() {
        return new LinkClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Both locals are set before the branch, and target is null whenever the link is
                // null, so contactLink is never null inside the non-empty-target branch.
                final ContactLink contactLink;
                final String target;
                {
                    contactLink = getLinkAt(pos);
                    target = contactLink != null ? contactLink.getTarget() : null;
                }
                if (LogUtils.isNotEmpty(target)) {
                    // A link with a target that is neither a URL nor a phone matches neither
                    // branch, so nothing happens and the base handler is not called.
                    if (contactLink.isUrl()) {
                        try {
                            ComponentLocator.getAppHost().openUrl(target, true);
                        } catch (Exception e) {
                            LogUtils.logError("Failed to open URL '" + target + "'", e);
                        }
                    } else if (contactLink.isPhone()) {
                        makeCall(target);
                    }
                } else {
                    super.onItemClick(parent, v, pos, id);
                }
            }
        };
    }

    @Override
    public int getLinkType() {
        return StringRes.HELP;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call; empty
     * or blank text does nothing.
     */
    final void makeCall(String phoneNumber) {
        if (!LogUtils.isEmptyText(phoneNumber)) {
            try {
                Uri uri = Uri.fromParts("tel", phoneNumber, null);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent(callIntent);
            } catch (Exception e) {
                LogUtils.logError("Activity to make a call could not be created", e);
                String errorMessage = ResourceLookup.getString(StringRes.FAILED_TO_CALL) + " " + phoneNumber;
                Toast.makeText(ComponentLocator.getAppSettings().getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public LinksAdapter createAdapter() {
        return new LinksAdapter(getHost()) {
            @Override
            protected String formatRow(ObjectVector links, int i) {
                String item;
                Object oro = links.get(i);
                if (oro instanceof ContactLink) {
                    ContactLink link = (ContactLink) oro;
                    // A phone link reads as its name, then " (", the make-call text and ")"; any
                    // other contact link shows only its name.
                    item = link.isPhone() ? StringUtils.concat(link.getName(), " (", ResourceLookup.getString(StringRes.MAKE_CALL), ")") : link.getName();
                } else {
                    // Entries that are not ContactLink objects use the base adapter's formatting.
                    item = super.formatRow(links, i);
                }
                return item;
            }
        };
    }

    @Override
    public void loadLinks() {
        TradingControl.getInstance().requestPrivateLabelInfo(new QuoteCallback() {
            @Override
            public void onQuotes(final ObjectVector links, final ObjectVector phones) {
                // Each list is logged as is, or as the words "empty list" when it is null or has
                // no entries.
                LogUtils.logMessage(StringUtils.concat("requestPrivateLabelInfo.OK: ", "links=", links != null && links.size() > 0 ? links : "empty list"
                        , "phones=", phones != null && phones.size() > 0 ? phones : "empty list"));
                // The merged list is built and passed to addLinks inside runOnUi, so the screen is
                // updated on the UI thread.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        final ObjectVector plLinks = new ObjectVector();
                        // Phone links first
                        if (phones != null) {
                            // Null lists are skipped, so a missing phone list still yields the URL
                            // links, and the reverse.
                            plLinks.addAll(phones);
                        }
                        if (links != null) {
                            plLinks.addAll(links);
                        }
                        addLinks(plLinks);
                    }
                });
            }

            @Override
            public void onError(String err) {
                LogUtils.logVerbose("requestPrivateLabelInfo.failed: " + err);
                // On error an empty list is still added, so the screen leaves its loading state;
                // like the success path this goes through runOnUi.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        addLinks(new ObjectVector());
                    }
                });
            }
        });
    }
}
