package data.feed.trades;

import java.util.ArrayList;
import java.util.List;

import app.execution.ContractRequest;
import app.execution.ExecutionReport;
import app.execution.ExecutionReportAdapter;
import app.execution.ExecutionReportListener;
import app.execution.Execution;
import commands.Command;
import marketdata.Bitmask;
import marketdata.Flags;
import messages.Message2;
import pricing.TradingControl;

/**
 * The trades of the current account that match a filter. Subscribing requests them with the
 * fields of getFlags; the reports that follow are added on the UI thread, and the model counts as
 * loaded once a complete report or an error has arrived. Each change runs the change listener.
 */
public abstract class TradesDataModel {
    private final List<Execution> executions = new ArrayList<>();
    private Runnable changeListener;
    private boolean loaded;
    private String requestId;
    private ReportCommand command;

    protected abstract void showMessage(String message);

    protected abstract void postToUi(Runnable runnable);

    protected abstract Flags getFlags();

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public synchronized List<Execution> getExecutions() {
        return new ArrayList<>(executions);
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * A null filter asks for the trades of all days. Any earlier subscription is dropped first.
     */
    public void subscribe(TradeFilter filter) {
        unsubscribe();
        synchronized (this) {
            executions.clear();
            loaded = false;
        }
        notifyChanged();
        TradeFilter effective = filter != null ? filter : TradeFilter.ofMask(0);
        TradingControl control = TradingControl.getDefaultInstance();
        Message2 request = ContractRequest.create(control.getAccountId(), Bitmask.fromFlags(getFlags()), effective.days(),
                effective.symbol(), effective.conidex());
        ReportCommand current = new ReportCommand(new ReportListener(this));
        command = current;
        requestId = control.sendMessage(request, current);
    }

    public void unsubscribe() {
        if (requestId != null) {
            TradingControl.getDefaultInstance().removeCommand(requestId);
        }
        requestId = null;
        command = null;
    }

    private void notifyChanged() {
        Runnable listener = changeListener;
        if (listener != null) {
            listener.run();
        }
    }

    void onReport(final ReportCommand source, final ExecutionReport report) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // A report for a dropped subscription is ignored.
                if (source != command) {
                    return;
                }
                synchronized (TradesDataModel.this) {
                    executions.addAll(report.getExecutions());
                    if (report.isComplete()) {
                        loaded = true;
                    }
                }
                notifyChanged();
            }
        });
    }

    void onError(final ReportCommand source, final String error) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (source != command) {
                    return;
                }
                synchronized (TradesDataModel.this) {
                    loaded = true;
                }
                notifyChanged();
                showMessage(error);
            }
        });
    }

    /**
     * Passes the reports of one subscription to the model, named by the command that got them.
     */
    private static final class ReportListener implements ExecutionReportListener {
        private final TradesDataModel model;
        private ReportCommand command;

        ReportListener(TradesDataModel model) {
            this.model = model;
        }

        @Override
        public void onReport(ExecutionReport report) {
            model.onReport(command, report);
        }

        @Override
        public void onError(String errorMsg) {
            model.onError(command, errorMsg);
        }
    }

    /**
     * The reply handler of one subscription; it stays registered for all its reports.
     */
    static final class ReportCommand extends ExecutionReportAdapter implements Command {
        ReportCommand(ReportListener listener) {
            super(listener);
            listener.command = this;
        }
    }
}
