/*
 * Turns pushed FYI messages into Android system notifications. handleFyiMessage first checks the
 * login and background state to decide whether to act. It then updates the launcher badge from the
 * payload and reads the message id. When an id is found, it calls showNotification, which builds a
 * notification whose tap opens the FYI activity with that id. The lazily created singleton only
 * attaches and detaches a listener with empty callbacks on a FyiManager.
 */
package atws.shared.fyi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.NotificationHelper;
import atws.shared.app2.AppHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.AppLog;
import atws.shared.util.BadgeUtils;
import atws.shared.util.ViewUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.config.FyiConfiguration;
import app.core.message.FyiNotification;
import notify.FyiManager;
import notify.NotificationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FyiNotificationLogic {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FyiNotificationLogic instance;

    private static Application getApplication() {
        return ComponentLocator.getAppSettings().getApplication();
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static FyiNotificationLogic getInstance() {
        if (instance == null) {
            instance = new FyiNotificationLogic();
        }
        return instance;
    }

    public void addListener(FyiManager fyiManager) {

        // A null manager is skipped, so callers may pass one that is not available yet.
        if (fyiManager != null) {
            fyiManager.addListener(emptyListener);
        }
    }

    public void removeListener(FyiManager fyiManager) {

        // The same listener object that addListener registered is passed here, so this detaches
        // exactly what was attached.
        fyiManager.removeListener(emptyListener);
    }

    /**
     * Every callback is empty, so manager events cause no reaction in this class.
     */
    private final NotificationListener emptyListener = new NotificationListener() {
        @Override
        public void onChanged() {
        }

        @Override
        public void onUpdated(List<FyiConfiguration> update) {
        }

        @Override
        public void onCount(int totalCount) {
        }

        @Override
        public void onItems(List<FyiNotification> items) {
        }

        @Override
        public void onItemPages(FyiNotification item, List<FyiConfiguration> pages) {
        }
    };

    /* Sends SystemNotification*/
    public static void showNotification(String logId, String title, String text) {

        Date now = new Date();
        Application app = getApplication();

        Class<?> mainCls = ComponentLocator.getMainHost().getFyiActivityClass();

        // The extras carry the log id to the FYI activity and flag that the launch came from a
        // system notification. FLAG_ACTIVITY_SINGLE_TOP lets an instance already on top receive
        // the intent instead of a new one being stacked.
        Intent i = new Intent(app, mainCls);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setAction(Intent.ACTION_MAIN);
        i.putExtra("atws.fyi.log_id", logId);
        i.putExtra("atws.fyi.from.system_notify", true);
        // The id's hash serves as both the PendingIntent request code and the notification id.
        // Messages with different ids therefore get separate pending intents that keep their own
        // extras. A repeat of the same id reuses the same request code and notification id.
        int notificationId = logId.hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(app, notificationId, i, 0);

        // Built on the "default" channel and stamped with the current time. Auto-cancel removes
        // the notification when it is tapped.
        Notification notification = new NotificationCompat.Builder(app, "default")
                .setSmallIcon(AppResources.DrawableRes.ib_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setWhen(now.getTime())
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .build();

        NotificationHelper.notifyFyi(getNotificationManager(), notificationId, notification);
    }


    /* Handles pushed FYI messages */
    public static void handleFyiMessage(String title, String message, JSONObject fieldsToAttach) {

        // ComponentLocator is checked before use, so a message that arrives before initialization
        // is treated as not a paid login.
        final AppHost appHost = ComponentLocator.isInitialized() ? ComponentLocator.getAppHost() : null;
        boolean isPaidLogin = appHost != null && appHost.isPaidLogin();
        boolean isBackground = BaseTwsPlatform.isCurrentEnabled();

        // Processed unless it is a paid login with background off. For example, a paid login with
        // background on is processed, a paid login with background off is only logged, and an
        // uninitialized app is processed.
        if (! isPaidLogin || isBackground) {

            // The badge is updated even when the id turns out to be missing below.
            updateBadge(fieldsToAttach);

            String logId = extractId(fieldsToAttach);

            if (LogUtils.isNotEmpty(logId)){

                // Empty title or text fall back to the app name and a fixed sentence, so the
                // notification never shows blank lines.
                if (LogUtils.isEmpty(title)) {
                    title = ViewUtils.getAppName();
                }

                if (LogUtils.isEmpty(message)) {
                    message = "You have received FYI notification";
                }

                showNotification(logId, title, message);
            } else {
                // just record in the log
                AppLog.logInfo("FyiNotificationLogic: Fyi msg - field 'ID' is missing or empty, system notification will not be created. "
                        + fieldsToAttach);
            }
        }
        else {
            AppLog.logInfo("FyiNotificationLogic: ignoring Fyi msg since paid login=" + isPaidLogin + ", background mode=" + isBackground + ". " + fieldsToAttach);
        }
    }

    private static void updateBadge(JSONObject fieldsToAttach) {
        try {
            // getInt throws when "badge" is absent or not numeric. The catch below logs that, and
            // the badge stays unchanged.
            Integer badge = fieldsToAttach.getInt("badge");
            final int INVALID_BADGE = -1;

            // Negative values and Integer.MAX_VALUE are skipped. For example, 5 and 0 are applied
            // while -1 is not.
            if (badge != null && badge > INVALID_BADGE && badge != Integer.MAX_VALUE) {
                BadgeUtils.setBadgeCount(badge);
            }
        } catch (Exception e) {
            //noinspection HardCodedStringLiteral
            AppLog.logError("FyiNotificationLogic: failed to get field \"badge\" from json: " + fieldsToAttach.toString(), e);
        }
    }

    /* Reads the id field, trying the upper case key first and then the lower case one */
    private static String extractId(JSONObject fieldsToAttach) {
        // Returned unchanged when neither key yields a value, which handleFyiMessage treats as a
        // missing id and only logs.
        String logId = "";

        try {
            try {
                // The upper-case key is tried first. A JSONException falls through to the
                // lower-case key, and any other exception is caught by the outer block.
                logId = fieldsToAttach.getString("id".toUpperCase(Locale.US));
            } catch (JSONException regardless) {
                try {
                    logId = fieldsToAttach.getString("id".toLowerCase(Locale.US));
                } catch (JSONException ignore) {
                    //noinspection HardCodedStringLiteral
                    AppLog.logInfo("GcmMessagesListenerService: failed to get field \"id\" from json: " + fieldsToAttach.toString());
                }
            }
        } catch (Exception e) {
            //noinspection HardCodedStringLiteral
            AppLog.logError("GcmMessagesListenerService: failed to get field \"id\" from json: " + fieldsToAttach.toString(), e);
        }
        return logId;
    }
}
