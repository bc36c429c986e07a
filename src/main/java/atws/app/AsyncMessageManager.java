package atws.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.LogUtils;

import java.util.ArrayList;
import java.util.List;

import notices.Notification;
import notifications.Notice;
import notifications.NoticeListener;

/**
 * Keeps the notices the server sends (and those the app adds itself) until a screen can show
 * them: each is shown once, one dialog at a time, on the activity that the login subscription has
 * in front.
 */
public class AsyncMessageManager implements NoticeListener {

    private final LoginSubscription owner;
    private final List<Notification> pending = new ArrayList<Notification>();
    private AlertDialog shown;
    private Activity shownOn;

    AsyncMessageManager(LoginSubscription owner) {
        this.owner = owner;
    }

    /** A notice from the server: kept, and shown at once when a screen is in front. */
    @Override
    public void onNotice(Notice notice) {
        add(new Notification(notice.id(), notice.title(), notice.text()));
    }

    /** Queues the notification (one with the id of a queued one is dropped) and shows it if it can. */
    public void add(final Notification notification) {
        synchronized (pending) {
            for (Notification n : pending) {
                if (LogUtils.equalsIgnoreEmpty(n.getId(), notification.getId())) {
                    return;
                }
            }
            pending.add(notification);
        }
        final Activity activity = owner.getNoticeActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPending(activity);
                }
            });
        }
    }

    /** Shows the first queued notification on the activity, unless a dialog is already shown. */
    public void showPending(Activity activity) {
        if (activity == null || activity.isFinishing() || shown != null) {
            return;
        }
        final Notification next;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            next = pending.remove(0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (next.getTitle() != null) {
            builder.setTitle(next.getTitle());
        }
        builder.setMessage(next.getMessage());
        builder.setPositiveButton(android.R.string.ok, null);
        shown = builder.create();
        shownOn = activity;
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Activity on = shownOn;
                shown = null;
                shownOn = null;
                // the next one follows once this one is closed
                showPending(on);
            }
        });
        shown.show();
    }

    /** The activity goes away: a dialog shown on it is closed without showing the next one. */
    public void release(Activity activity) {
        if (shown != null && shownOn == activity) {
            AlertDialog dialog = shown;
            shown = null;
            shownOn = null;
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /** Drops every queued notification (a new session starts). */
    public void clear() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
