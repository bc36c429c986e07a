/*
 * Fetches the disclaimer text for one notification row as a progress state of the host logic, then
 * either reports it unavailable or runs the row's action again. onStart moves to the UI thread,
 * finds the item through the list adapter by symbol, and requests the disclaimer for the item's
 * type. The reply is handled back on the UI thread. The reply, an error and cancelling all end the
 * progress through host.markDisclaimerRead.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.widget.Toast;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app2.ComponentLocator;
import app.core.message.DisclaimerRequest;
import app.core.message.Listener;
import notify.FyiManager;
import notify.NotificationItem;

class DisclaimerTask extends StatefulActivityBinder<? extends Activity>.ProgressState {

    // reference to logic object that started this task
    private FyiLogicBase<? extends Activity> host;
    private String symbol;
    private FyiListAdapter.FyiAction container;

    /**
     * The qualified superclass call makes the host parameter the enclosing binder instance of this
     * inner ProgressState; the host field is only assigned later.
     */
    DisclaimerTask(FyiListAdapter.FyiAction container, String symbol, FyiLogicBase<? extends Activity> host) {
        (host).super(true);
        // Cancelling ends the progress through the same host call used on reply and on error.
        setCancelAction(new Runnable() {
            @Override
            public void run() {
                host.markDisclaimerRead(DisclaimerTask.this);
            }
        });

        this.host = host;
        this.container = container;
        this.symbol = symbol;
    }

    @Override
    protected void onStart() {
        // onStart only posts the work; the item lookup and the request both happen on the UI
        // thread.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadDisclaimer();
            }
        });
    }

    private void loadDisclaimer() {
        FyiListAdapter logic = (FyiListAdapter) host.getModel().getListLogic();
        final NotificationItem item;
        // With no list adapter, or no item for the symbol, no request is sent.
        if (logic != null) {
            item = logic.getLayoutKey(symbol).getItem();
        } else {
            item = null;
        }

        if (item != null) {
            ComponentLocator.getAppHost().getRequestSender().requestDisclaimer(item.getType(), new Listener() {
                @Override
                public void onIntValue(int status) {
                }

                @Override
                public void onMessage(final DisclaimerRequest response) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleDisclaimer(response);
                        }
                    });

                }

                @Override
                public void onStringValue(String error) {
                    // Unlike the reply, the error is not posted to the UI thread.
                    host.markDisclaimerRead(DisclaimerTask.this);
                    LogUtils.logFailure(error);
                }

                private void handleDisclaimer(final DisclaimerRequest disclaimer) {
                    final String text = FyiManager.extractDisclaimerText(disclaimer, item.getType());
                    // The text is stored on the item before the activity check, so it is kept even
                    // when the activity has gone.
                    item.setSummaryDetail(text);
                    if (host.getActivity() != null) {
                        host.markDisclaimerRead(DisclaimerTask.this);
                        // Empty text shows a toast. Otherwise the row's action runs again for the
                        // same symbol, now that the item's summary detail is filled.
                        if (LogUtils.isEmptyText((CharSequence) text)) {
                            showUnavailable();
                        } else if ((FyiListAdapter) host.getModel().getListLogic() != null) {
                            ((FyiListAdapter) host.getModel().getListLogic()).onAction(container, DisclaimerTask.this.symbol);
                        }
                    }
                }
            });
        }
    }

    private void showUnavailable() {
        Toast.makeText(ComponentLocator.getAppSettings().getContext(),
                AppResources.StringRes.DISCLAIMER_MESSAGE_UNAVAILABLE,
                Toast.LENGTH_LONG).show();
    }
}
