/*
 * Posts FYI system notifications under the "NOTIFY" tag and keeps the ids it posted in the app
 * preferences as one separator-joined string. notifyFyi adds to that stored string, and
 * cancelFyiNotifications reads it back, cancels each id and resets the string to empty.
 */
package atws.shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.LogUtils;
import app.StringUtils;

import atws.shared.persistent.AppPreferences;

import messages.Strings;

import java.util.List;

public class NotificationHelper {

    public static void notifyFyi(NotificationManager notificationManager, int notifyId, Notification notification) {
        if( notificationManager != null ){
            notificationManager.notify("NOTIFY", notifyId, notification);
            String fyiSystemNotifyIds = LogUtils.joinAll(AppPreferences.instance.getFyiSystemNotifyIds());
            String stringNotifyId = String.valueOf(notifyId);

            // The new id is appended after the separator only when ids are already stored, e.g.
            // stored "3" and id 7 give "3", the separator, then "7"; with nothing stored the
            // result is just "7".
            if (fyiSystemNotifyIds.length() > 0) {
                stringNotifyId = fyiSystemNotifyIds + Strings.ID_SEPARATOR + stringNotifyId;
            }
            AppPreferences.instance.setFyiSystemNotifyIds(stringNotifyId);
        } else {
            LogUtils.logFailure("null NotificationManager");
        }
    }

    public static void cancelFyiNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String fyiSystemNotifyIds = LogUtils.joinAll(AppPreferences.instance.getFyiSystemNotifyIds());

        LogUtils.logRecord("fyiSystemNotifyIds: '" + fyiSystemNotifyIds + "'");

        final List<String> stringList = StringUtils.splitToList(fyiSystemNotifyIds, Strings.ID_SEPARATOR);

        for (String strId : stringList) {
            if (LogUtils.isNotEmpty(strId)) {
                try {
                    // A non-numeric entry makes parseInt throw; that id is logged and skipped
                    // while the loop goes on to the rest.
                    notificationManager.cancel("NOTIFY", Integer.parseInt(strId));
                } catch (Exception ignored) {
                    LogUtils.logFailure("Error cancelling FYI notifications with id=" + strId);
                }
            }
        }

        // The stored list is emptied after the loop even when some cancels failed, so those ids
        // are not retried.
        AppPreferences.instance.setFyiSystemNotifyIds("");
    }
}
