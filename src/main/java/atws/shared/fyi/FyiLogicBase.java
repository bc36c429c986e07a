/*
 * Presenter logic over the FYI table model. Before it acts on a row, it fetches the current FYI
 * configurations to learn whether the configuration for the row's type has MTA enabled. It then
 * either passes the action straight to the adapter or starts a DisclaimerTask on a worker. Marking
 * a disclaimer read first sends the item's type to the FyiManager, then fetches configurations
 * again, flags the type, expands the item, marks it read and redraws its row. While the binder has
 * a current state, handleAction starts no further DisclaimerTask.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;

import app.LogUtils;
import app.config.FyiConfiguration;
import app.config.ConfigurationObserver;
import app.core.message.InternedKey;
import app.core.protocol.BaseListener;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app2.ComponentLocator;
import atws.shared.fyi.FyiListAdapter.FyiAction;

import java.util.List;

/**
 * FYI actions logic, working on the FYI table model.
 */
public abstract class FyiLogicBase<T extends Activity> extends StatefulActivityBinder<T> {

    protected FyiLogicBase(SubscriptionKey symbol) {
        super(symbol);
    }

    /**
     * Marks disclaimer for the specified FYI item to 'read'.
     */
    public void markDisclaimerRead(final FyiItem item) {
        // Two asynchronous steps: the int answer to the send triggers a configuration request, and
        // only the answer to that request changes the item; a string answer at either step is
        // logged as a failure.
        ComponentLocator.getAppHost().getFyiManager().sendItemWithCallback(item.getData2().getType(), new BaseListener() {
            @Override
            public void onIntValue(int val) {
                ComponentLocator.getAppHost().getFyiManager().requestConfigurations(new ConfigurationObserver() {
                    @Override
                    public void onIntValue(int val) {
                        // NOOP
                    }

                    @Override
                    public void onStringValue(String val) {
                        LogUtils.logFailure(val);
                    }

                    @Override
                    public void onConfigurationsReceived(int offset, List<FyiConfiguration> newConfig) {
                        // The answer can arrive after the binder stops being subscribed, and then
                        // the item is left unchanged and only a message is logged.
                        if (isSubscribed()) {
                            InternedKey key = item.getData2().getType();
                            for (FyiConfiguration c : newConfig) {
                                if (key.equals(c.getInternedKey())) {
                                    // Only the first configuration in the received list whose key
                                    // matches the item's type is changed.
                                    c.setMtaEnabled(true);
                                    break;
                                }
                            }
                            item.getData2().setExpanded(true);
                            item.getData2().markRead();
                            ComponentLocator.getAppHost().getFyiManager().markRead(item.getId());
                            // The row is redrawn only when the model's listener is a
                            // FyiListAdapter; refreshRowAt ignores a negative index from
                            // indexOfItem.
                            if (getModel().getListener() instanceof FyiListAdapter) {
                                int idx = ((FyiListAdapter) getModel().getListener()).indexOfItem(item.getData2().getId());
                                getModel().refreshRowAt(idx);
                            }

                        } else {
                            LogUtils.logMessage("Cannot mark disclaimer read in UI, FyiSubscription is not active");
                        }
                    }
                });
            }

            @Override
            public void onStringValue(String val) {
                LogUtils.logFailure(val);
            }
        });
    }

    public void handleAction(final FyiAction action, final String pid) {
        // Nothing happens without an attached adapter or when pid matches no row.
        final FyiListAdapter listener = (FyiListAdapter) getModel().getListener();
        if (listener != null) {
            final FyiItem item = listener.findItem(pid);
            if (item != null) {
                ComponentLocator.getAppHost().getFyiManager().requestConfigurations(new ConfigurationObserver() {
                    @Override
                    public void onIntValue(int val) {
                        // NOOP
                    }

                    @Override
                    public void onStringValue(String val) {
                        LogUtils.logFailure(val);
                    }

                    @Override
                    public void onConfigurationsReceived(int offset, List<FyiConfiguration> newConfig) {
                        // A type with no configuration counts as enabled; when a configuration is
                        // found, its MTA enabled value also becomes the item's expanded flag.
                        boolean enabled = true;
                        for (FyiConfiguration c : newConfig) {
                            if (item.getData2().getType().equals(c.getInternedKey())) {
                                enabled = c.getMtaEnabled();
                                item.getData2().setExpanded(enabled);
                                break;
                            }
                        }
                        // The action goes straight to the adapter if the row is already opened,
                        // its type is MTA enabled, or the item already has a tag; otherwise a
                        // DisclaimerTask is started, but only while the binder has no current
                        // state, so a click during an active state is dropped.
                        if (item.getState().isOpened() || enabled || !LogUtils.isEmpty(item.getData2().getTag()))
                            listener.onAction(action, pid);
                        else {
                            if (getCurrentState() == null) {
                                new DisclaimerTask(action, pid, FyiLogicBase.this).startOnWorker();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the flag on the item; a request for the disclaimer on an item with no tag starts a
     * DisclaimerTask, and any other case (value false, or a tag present) goes straight to the
     * adapter as USER_REQUESTED_DISCLAIMER.
     */
    public void setUserRequestedDisclaimer(String pid, boolean value) {
        final FyiListAdapter listener = (FyiListAdapter) getModel().getListener();
        if (listener != null) {
            final FyiItem item = listener.findItem(pid);
            if (item != null) {
                item.setExpandedFlag(value);
                if (value && LogUtils.isEmpty(item.getData2().getTag())) {
                    new DisclaimerTask(FyiAction.USER_REQUESTED_DISCLAIMER, pid, FyiLogicBase.this).startOnWorker();
                } else {
                    listener.onAction(FyiAction.USER_REQUESTED_DISCLAIMER, pid);
                }
            }
        }
    }

    public void showExtendedHtml(String pid) {
        final FyiListAdapter listener = (FyiListAdapter) getModel().getListener();
        if (listener != null) {
            final FyiItem item = listener.findItem(pid);
            // findItem may return null here, and then nothing is shown; an empty
            // extended HTML is fetched first.
            if (item == null) {
                return;
            }
            if (LogUtils.isEmpty(item.getData2().getExtendedHtml())) {
                new ExtendedHtmlTask(pid, this).startOnWorker();
            } else {
                // The loaded HTML is passed in a bundle under the extended_html key to the host's
                // dialog with id 99; nothing is shown while no activity is bound.
                Bundle b = new Bundle();
                b.putString("extended_html", item.getData2().getExtendedHtml());
                T host = getHost();
                if (host != null)
                    host.showDialog(99, b);
            }
        }
    }

    /**
     * The model's listener is cast to FyiListAdapter throughout this class, so a listener of any
     * other type raises ClassCastException.
     */
    protected abstract FyiListModel getModel();

    /**
     * Finishes a disclaimer or extended HTML task once its answer has been applied (or it was
     * cancelled): the task stops being the current state.
     */
    @SuppressWarnings("unchecked")
    public void markDisclaimerRead(StatefulActivityBinder.BaseState task) {
        setRow((BaseState) task);
    }

    /** Runs the task on the UI thread of the bound activity; dropped while none is bound. */
    public void runOnUiThread(Runnable task) {
        T host = getHost();
        if (host != null) {
            host.runOnUiThread(task);
        }
    }

    /** The bound activity; null while none is bound. */
    public T getActivity() {
        return getHost();
    }
}
