/*
 * Fetches a notification's extended HTML as a progress state of the host logic, then asks the host
 * to show it in a dialog. onStart moves to the UI thread, finds the item through the list adapter
 * by key, and requests HTML by the item's id. The reply is handled on the UI thread. The reply, an
 * error and cancelling all end the progress through host.markDisclaimerRead.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app2.ComponentLocator;
import app.core.message.HtmlReply;
import app.core.protocol.ObjectListener;
import notify.NotificationItem;

class ExtendedHtmlTask extends StatefulActivityBinder<? extends Activity>.ProgressState {

    private String key;
    // reference to logic object that started this task
    private FyiLogicBase<? extends Activity> host;

    /**
     * The qualified superclass call makes the host parameter the enclosing binder instance; the
     * host field is not yet assigned at that point.
     */
    public ExtendedHtmlTask(String key, FyiLogicBase<? extends Activity> host) {
        (host).super(true);
        setCancelAction(new Runnable() {
            @Override
            public void run() {
                host.markDisclaimerRead(ExtendedHtmlTask.this);
            }
        });

        this.host = host;
        this.key = key;
    }

    @Override
    protected void onStart() {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadExtendedHtml();
            }
        });
    }

    private void loadExtendedHtml() {
        FyiListAdapter logic = (FyiListAdapter) host.getModel().getListLogic();
        NotificationItem item;
        if (logic != null) {
            item = logic.getLayoutKey(key).getItem();
        } else {
            item = null;
        }
        // With no list adapter, or no item for the key, no request is sent.
        if (item != null) {
            ComponentLocator.getAppHost().getRequestSender().requestHtml(item.getId(), new ObjectListener() {

                @Override
                public void onIntValue(int status) {
                }

                @Override
                public void onObject(final HtmlReply htmlReply) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleHtml(htmlReply);
                        }
                    });
                }

                @Override
                public void onStringValue(String error) {
                    // Unlike the reply, the error is not posted to the UI thread.
                    host.markDisclaimerRead(ExtendedHtmlTask.this);
                    LogUtils.logFailure(error);
                }

                private void handleHtml(final HtmlReply htmlReply) {
                    final String html = htmlReply.getSummary();
                    // The HTML is stored as the item's tag before the activity check, so it is
                    // kept even when the activity has gone.
                    item.setTag(html);
                    if (host.getActivity() != null) {
                        host.markDisclaimerRead(ExtendedHtmlTask.this);
                        if (LogUtils.isEmptyText((CharSequence) html)) {
                            showUnavailable();
                        } else {
                            // The HTML reaches the dialog only through the args bundle under
                            // "extended_html", which is passed together with dialog id 99.
                            if (host.getHost() != null) {
                                Bundle args = new Bundle();
                                args.putString("extended_html", html);
                                host.getHost().showDialog(99, args);
                            }
                        }
                    }
                }
            });
        }
    }

    private void showUnavailable() {
        Toast.makeText(ComponentLocator.getAppSettings().getContext(),
                AppResources.StringRes.EXTENDED_HTML_UNAVAILABLE,
                Toast.LENGTH_LONG).show();
    }
}
