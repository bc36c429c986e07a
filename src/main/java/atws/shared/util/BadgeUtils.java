/*
 * Sets the app icon's badge count by finding the default home launcher and sending that launcher's
 * own broadcast or content-provider write. setBadgeCount is the single entry point: it gets the
 * application from ComponentLocator, resolves the home launcher package once and caches it, then
 * dispatches on the package name. Samsung on Lollipop and later, and LG, use the generic
 * BADGE_COUNT_UPDATE broadcast. Most helpers identify the app by its package name plus the class
 * name of its launch activity. Static state holds the cached launcher package and a flag that
 * turns off the pre-Lollipop Samsung provider path after a SecurityException.
 */
package atws.shared.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.LogUtils;
import atws.shared.app2.ComponentLocator;

public class BadgeUtils {

    /**
     * Columns read from the Samsung badge provider; updateBadgeMatchingName reads column 0 as the
     * row id and finds "class" by name.
     */
    private final static String[] BADGE_PROJECTION = new String[]{"_id", "class"};
    /**
     * Home launcher package, resolved on first use and then kept for the life of the process, so a
     * later change of launcher is not seen until restart.
     */
    private static String cachedLauncherPackage;
    /**
     * Set once the Samsung provider throws SecurityException; after that, pre-Lollipop Samsung
     * calls do nothing.
     */
    private static boolean samsungUnsupported = false;


    /**
     * The launcher matches its icon by package plus this activity class. getLaunchIntentForPackage
     * returns null when the package has no launch activity, which surfaces here as a
     * NullPointerException.
     */
    protected static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        return intent.getComponent().getClassName();
    }

    protected static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Accepts counts from 0 to 99 only; any other value is logged and ignored, and no launcher is
     * contacted.
     */
    public static void setBadgeCount(int count) {
        try {
            Application application = ComponentLocator.getAppSettings().getApplication();

            if (count >= 0 && count <= 99) {
                final String launcherPackage = getLauncherPackage(application);

                // The manufacturer check runs before the launcher check, so Meizu devices are
                // skipped whatever launcher they use.
                if (Build.MANUFACTURER.toLowerCase().contains("meizu")) {
                    LogUtils.logVerbose("meizu badge not supported");
                } else if (launcherPackage.equals("com.sec.android.app.launcher") ||
                        launcherPackage.equals("com.sec.android.app.twlauncher")) {
                    setSamsungBadge(application, count);
                } else if (launcherPackage.equals("com.android.launcher") ||
                        launcherPackage.equals("com.android.launcher2") ||
                        launcherPackage.equals("com.google.android.googlequicksearchbox")) {
                    // stock launchers: no badge is set
                } else if (launcherPackage.equals("com.sonyericsson.home") ||
                        launcherPackage.equals("com.sonyericsson.xhome")) {
                    setSonyBadge(application, count);
                } else if (launcherPackage.equals("com.lge.launcher") ||
                        launcherPackage.equals("com.lge.launcher2")) {
                    setDefaultBadge(application, count);
                } else if (launcherPackage.equals("com.asus.launcher")) {
                    setAsusBadge(application, count);
                } else if (launcherPackage.equals("com.htc.launcher")) {
                    setHtcBadge(application, count);
                } else if (launcherPackage.equals("org.adw.launcher") ||
                        launcherPackage.equals("org.adwfreak.launcher")) {
                    setAdwBadge(application, count);
                } else if (launcherPackage.equals("com.anddoes.launcher")) {
                    setApexBadge(application, count);
                } else if (launcherPackage.equals("com.teslacoilsw.launcher")) {
                    setNovaBadge(application, count);
                } else if (launcherPackage.equals("com.majeur.launcher")) {
                    setSolidBadge(application, count);
                } else {
                    LogUtils.logVerbose("not supported badge for launcher: " + launcherPackage);
                }
            } else {
                LogUtils.logVerbose("badge count must be between 0 and 99 input=" + count);
            }
        } catch (NullPointerException npe) {
            // A NullPointerException, for example from a null launch intent or resolve result, is
            // logged and swallowed.
            LogUtils.logError("error setting badgeCount: " + npe, npe);
        } catch (Exception e) {
            LogUtils.logError("error setting badgeCount: " + e, e);
            // Every other exception is logged and rethrown, including the SecurityException from
            // the Samsung provider path.
            throw e;
        }
    }

    private static String getLauncherPackage(Context context) {
        // The MAIN/HOME intent with MATCH_DEFAULT_ONLY resolves to the current default home
        // activity, whose package identifies the launcher.
        if (cachedLauncherPackage == null) {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            cachedLauncherPackage = res.activityInfo.packageName;
        }
        return cachedLauncherPackage;
    }

    private static void setSamsungBadge(Context context, int count) {
        // From Lollipop on, Samsung launchers get the generic broadcast; older versions write to
        // the com.sec.badge content provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setDefaultBadge(context, count);
        } else if (!samsungUnsupported) {
            try {
                Uri uri = Uri.parse("content://com.sec.badge/apps?notify=true");
                ContentResolver contentResolver = context.getContentResolver();
                // First, determine if we need to insert ...
                Cursor cursor = contentResolver.query(uri,
                        BADGE_PROJECTION,
                        "package=?",
                        new String[]{getPackageName(context)},
                        null);
                // The query asks for this package's rows; a null cursor means no usable provider,
                // so nothing is written and no success is logged.
                if (cursor != null) {
                    final boolean hasMatch;
                    try {
                        String launcherClassName = getLauncherClassName(context);
                        // Updates the count on every existing row and reports whether any row
                        // already names this app's launch activity.
                        hasMatch = updateBadgeMatchingName(context, count, uri, contentResolver, launcherClassName, cursor);
                    } finally {
                        // Closed in finally so the cursor is released even when an update throws.
                        if (cursor.isClosed() == false) {
                            cursor.close();
                        }
                    }
                    // With no matching row, a new row is inserted with package, class and count.
                    if (!hasMatch) {
                        ContentValues contentValues = buildSamsungValues(context, count, true);
                        contentResolver.insert(uri, contentValues);
                    }
                    LogUtils.logRecord("setBadgeCountSamsung OK");
                }
            } catch (SecurityException e) {
                // Disables this path for every later call, then rethrows to setBadgeCount, which
                // logs it and rethrows again.
                samsungUnsupported = true;
                throw e;
            }
        }
    }

    /**
     * Each row returned for the package gets the new count, not only the matching one; the result
     * only decides whether an insert follows. Example: rows with classes A and Main, launch class
     * Main, gives two updates, true and no insert.
     */
    private static boolean updateBadgeMatchingName(Context context, int count, Uri uri, ContentResolver contentResolver, String launcherClassName, Cursor cursor) {
        boolean hasMatch = false;
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            ContentValues contentValues = buildSamsungValues(context, count, false);
            contentResolver.update(uri, contentValues, "_id=?", new String[]{String.valueOf(id)});
            if (launcherClassName.equals(cursor.getString(cursor.getColumnIndex("class")))) {
                hasMatch = true;
            }
        }
        return hasMatch;
    }

    /**
     * Inserts pass true and get package, class and count; updates pass false and change only
     * badgecount.
     */
    private static ContentValues buildSamsungValues(Context context, int count, boolean addMoreDetails) {
        ContentValues contentValues = new ContentValues();
        if (addMoreDetails) {
            contentValues.put("package", getPackageName(context));
            contentValues.put("class", getLauncherClassName(context));
        }
        contentValues.put("badgecount", count);
        return contentValues;
    }

    private static void setSonyBadge(Context context, int count) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", getPackageName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
        // The count is sent as text, and Sony hides the badge when the count is 0.
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);

        context.sendBroadcast(intent);
        LogUtils.logRecord("setBadgeCountSony OK");
    }

    /**
     * Generic broadcast naming package and launch class; used for LG and for Samsung on Lollipop
     * and later.
     */
    private static void setDefaultBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", getPackageName(context));
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));

        context.sendBroadcast(intent);
        LogUtils.logRecord("setBadgeCountDefault OK");
    }

    private static void setAsusBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", getPackageName(context));
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        // Same as the generic broadcast plus a VIP count that is always 0.
        intent.putExtra("badge_vip_count", 0);

        context.sendBroadcast(intent);
        LogUtils.logRecord("setBadgeCountAsus OK");
    }

    private static void setHtcBadge(Context context, int count) {
        Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        ComponentName componentName = new ComponentName(getPackageName(context), getLauncherClassName(context));
        // HTC gets two broadcasts: the first names the component in flattened short form, the
        // second names only the package.
        intent.putExtra("com.htc.launcher.extra.COMPONENT", componentName.flattenToShortString());
        intent.putExtra("com.htc.launcher.extra.COUNT", count);
        context.sendBroadcast(intent);

        Intent intent2 = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        intent2.putExtra("packagename", getPackageName(context));
        intent2.putExtra("count", count);
        context.sendBroadcast(intent2);
        LogUtils.logRecord("setBadgeCountHtc OK");
    }

    /**
     * ADW takes only the package name and the count, with no activity class.
     */
    private static void setAdwBadge(Context context, int count) {
        Intent intent = new Intent("org.adw.launcher.counter.SEND");
        intent.putExtra("PNAME", getPackageName(context));
        intent.putExtra("COUNT", count);
        context.sendBroadcast(intent);
        LogUtils.logRecord("setBadgeCountAdw OK");
    }

    /**
     * Apex takes package, count and launch class as plain extras.
     */
    private static void setApexBadge(Context context, int count) {
        Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
        intent.putExtra("package", getPackageName(context));
        intent.putExtra("count", count);
        intent.putExtra("class", getLauncherClassName(context));
        context.sendBroadcast(intent);
        LogUtils.logRecord("setBadgeCountApex OK");
    }

    private static void setNovaBadge(Context context, int count) {
        try {
            ContentValues contentValues = new ContentValues();
            // Nova reads a row from the TeslaUnread provider, keyed by a "package/class" tag.
            contentValues.put("tag",  getPackageName(context) + "/" +  getLauncherClassName(context));
            contentValues.put("count", count);
            context.getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), contentValues);
            Log.d("BadgeUtils", "setBadgeCountNova OK");
        } catch (java.lang.IllegalArgumentException ex) {
            LogUtils.logFailure("TeslaUnread is not installed: " + ex);
        } catch (Exception ex) {
            LogUtils.logError("BadgeCountNova error: " + ex, ex);
        }
    }

    /**
     * Solid launcher takes package, count and class through its own extras.
     */
    private static void setSolidBadge(Context context, int count) {
        Intent intent = new Intent("com.majeur.launcher.intent.action.UPDATE_BADGE");
        intent.putExtra("com.majeur.launcher.intent.extra.BADGE_PACKAGE", getPackageName(context));
        intent.putExtra("com.majeur.launcher.intent.extra.BADGE_COUNT", count);
        intent.putExtra("com.majeur.launcher.intent.extra.BADGE_CLASS", getLauncherClassName(context));
        context.sendBroadcast(intent);
        Log.d("BadgeUtils", "setBadgeCountSolid OK");
    }
}
