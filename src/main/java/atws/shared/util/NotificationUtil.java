/*
 * Posts status-bar notifications that open a given Intent when tapped. The public entry points
 * form a chain: the text resource is resolved, then the title resource, then the key icon is
 * chosen, then the Intent is wrapped in a PendingIntent, and finally the notification is built and
 * posted. notifyDebug joins the chain at the PendingIntent step, with an empty Intent and the
 * plain app icon. The hash string picks the PendingIntent request code, while the action string
 * picks which notification slot is replaced.
 */
package atws.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;

public class NotificationUtil {

    /**
     * Only the text comes from a resource at this step; the title resource is resolved one call
     * down, and the icon is the key icon whichever entry point is used.
     */
    public static void notifyWithScenarioIcon(Application application, Intent intent, String action, String hash, int titleRes, int textRes, String logTag) {
        notifyWithIconCode(application, intent, action, hash, titleRes, ResourceLookup.getString(textRes), logTag);
    }

    public static void notifyWithIconCode(Application application, Intent intent, String action, String hash, int titleRes, String text, String logTag) {
        notifyWithDefaultIcon(application, intent, action, hash, ResourceLookup.getString(titleRes), text, logTag);
    }

    public static void notifyWithDefaultIcon(Application application, Intent intent, String action, String hash, String title, String text, String logTag) {
        notifyWithIntent(application, intent, action, hash, AppResources.DrawableRes.ib_key_icon, title, text, logTag);
    }

    /**
     * Uses a new Intent with no component and a fixed hash, so every debug notification shares one
     * request code; debug posts with the same action replace each other.
     */
    public static void notifyDebug(String action, String title, String text) {
        notifyWithIntent(ComponentLocator.getAppSettings().getApplication(), new Intent(), action, "debug", AppResources.DrawableRes.ib_icon, title, text, "debug");
    }

    private static void notifyWithIntent(Application app, Intent intent, String action, String hash, int icon, String title, String text, String logTag) {
        Bundle ext = intent.getExtras();
        AppLog.logInfo(logTag + " intent.extras.keys=" + (ext == null ? null : new ArrayList(ext.keySet())));
        // Equal hash strings give equal request codes, and different hashes usually give separate
        // PendingIntents. With flags 0 below, an existing PendingIntent whose Intent matches is
        // returned as it is; extras take no part in that match.
        int requestId = hash.hashCode();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent pendingIntent = PendingIntent.getActivity(app, requestId, intent, 0);
        postNotification(app, action, icon, title, text, pendingIntent);
    }

    /**
     * Posts an auto-cancelling notification on the "default" channel, replacing any earlier one for the same action.
     */
    private static void postNotification(Application app, String action, int icon, String title, String text, PendingIntent pendingIntent) {
        Notification notification = new NotificationCompat.Builder(app, "default")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .build();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling before notifying removes the earlier entry under the same tag and id, so the
        // new one is posted afresh rather than updated in place.
        manager.cancel("KEY", action.hashCode());
        manager.notify("KEY", action.hashCode(), notification);
    }
}
