/*
 * Keeps one current root activity class, both in a static field and as its class name under the
 * "ROOT_ACTIVITY" app preference, so getRoot can rebuild it with Class.forName after the field is
 * lost. Activities that are a DataProvider hand over their own holder through getDataSource, which
 * recordActivity and handleBack store; EMPTY_ROOT clears the stored root instead. Other back
 * presses and app foreground or background events write the current root back to the preference.
 * Every update is skipped until TwsPlatform is initialized.
 */
package atws.helper;

import android.app.Activity;

import app.LogUtils;

import atws.activity.base.DataProvider;
import atws.activity.menu.NavMenu;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.TwsPlatform;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import properties.Loadable;
import properties.TextSerializable;

/**
 * Holder of the root activity class.
 *<p>
 * The class name of the current root is kept in the app preferences so that the root
 * can be restored after the in-memory instance was lost.
 */
public class RootActivityHolder<T extends Activity> implements Loadable, TextSerializable {
	/**
	 * Marker root: when an activity reports it, the stored root is cleared.
	 */
	public static RootActivityHolder EMPTY_ROOT = new RootActivityHolder((Class)null);
	private Class<T> activityClass;
	private static boolean isEnabled() {
		return TwsPlatform.isInitialized();
	}

	/**
	 * Current root, lazily restored from the app preferences.
	 */
	private static RootActivityHolder rootInstance;

	public RootActivityHolder(Class<T> _activityClass) {
		activityClass = _activityClass;
	}

	public RootActivityHolder(final String _activityClassName) {
		load(_activityClassName);
	}

	public static RootActivityHolder<Activity> getRoot() {
		if (rootInstance == null) {
			String className = AppPreferences.instance.getStringOrNull("ROOT_ACTIVITY");
			// A missing or empty preference leaves the field null, so the preference is read again
			// on the next call.
			rootInstance = LogUtils.isNotEmpty(className) ? new RootActivityHolder<Activity>(className) : null;
		}
		return rootInstance;
	}

	public static void clearRoot() {
		rootInstance = null;
		// An empty string is written rather than removing the key; getRoot treats it as no root.
		AppPreferences.instance.putString("ROOT_ACTIVITY", "");
		logRoot("cleared");
	}

	/**
	 * Updates the root from the activity and remembers the activity class in the user settings.
	 */
	public static void recordActivity(Activity _activity) {
		if (isEnabled()) {
			if (_activity instanceof DataProvider) {
				updateRoot(_activity);
			}
			PersistentSettings persistentSettings = UserPersistentStorage.getPersistentSettings();
			// The class is saved in the user settings only while NavMenu.isOrdersOpen holds for
			// the activity and it isn't a NavMenuBlankActivity.
			if (persistentSettings != null && NavMenu.isOrdersOpen(_activity) && !(_activity instanceof NavMenuBlankActivity)) {
				persistentSettings.saveRootActivityClass(_activity.getClass());
			}
		}
	}

	public static boolean handleBack(Activity _this) {
		if (isEnabled()) {
			if (_this instanceof DataProvider) {
				updateRoot(_this);
			} else {
				final RootActivityHolder root = getRoot();
				if (root != null) {
					setRoot(root);
				}
			}
		}
		// Always true, whether or not a root was updated.
		return true;
	}

	public static void onAppForeground() {
		if (isEnabled()) {
			final RootActivityHolder root = getRoot();
			if (root != null) {
				setRoot(root);
			}
		}
	}

	public static void onAppBackground() {
		if (isEnabled()) {
			final RootActivityHolder root = getRoot();
			if (root != null) {
				setRoot(root);
			}
		}
	}

	private static void updateRoot(Activity _activity) {
		final RootActivityHolder root = ((DataProvider) _activity).getDataSource();
		// Compared by identity: only the EMPTY_ROOT instance clears. Any other holder, even one
		// with a null class, is stored and serializes to an empty string.
		if (root == RootActivityHolder.EMPTY_ROOT) {
			clearRoot();
		} else {
			setRoot(root);
		}
	}

	private static void setRoot(RootActivityHolder _root) {
		rootInstance = _root;
		AppPreferences.instance.putString(
				"ROOT_ACTIVITY",
				_root != null ? _root.serialize() : ""
		);
	}

	@Override
	public void load(final String _key) {
		try {
			if (LogUtils.isNotEmpty(_key)) {
				// An empty key leaves the class unset; an unknown class name is logged and leaves
				// it null as well.
				activityClass = (Class<T>) Class.forName(_key);
			}
		} catch (ClassNotFoundException e) {
			LogUtils.logFailure("Unable to locate root activity class:" + _key);
		}
	}

	@Override
	public String serialize() {
		String result = activityClass != null ? activityClass.getName() : "";
		logRoot("encoded:" + result);
		return result;
	}

	private static void logRoot(final String _message) {
		// Root changes are logged only in verbose mode.
		if (LogUtils.isVerbose()) {
			LogUtils.logRecord("RootActivity: " + _message);
		}
	}
}
