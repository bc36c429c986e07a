package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import app.LogUtils;

import atws.shared.errorreport.ErrorReportUploader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Private hot keys: typed character sequences that run a support action on the current screen.
 * Keys are collected only while enabled; the typed text is matched against the end of the
 * recent input, so a key works however it was preceded.
 */
public class PrivateHotkeyManager extends HotkeyHandler {

    /**
     * The action a private hot key runs on the activity it was typed in.
     */
    public interface ResultCallback {
        void execute(Activity activity) throws Exception;
    }

    private static final int MAX_INPUT = 32;

    private static PrivateHotkeyManager instance;

    private final Map<String, PrivateHotkey> hotkeys = new LinkedHashMap<String, PrivateHotkey>();
    private final StringBuilder input = new StringBuilder();
    private Activity inputActivity;
    private boolean enabled;

    public static synchronized PrivateHotkeyManager instance() {
        if (instance == null) {
            instance = new PrivateHotkeyManager();
        }
        return instance;
    }

    private PrivateHotkeyManager() {
        setInstance(this);
        register(new PrivateHotkey("*report*", true, new ResultCallback() {
            @Override
            public void execute(Activity activity) {
                ErrorReportUploader.showDialog(activity, true, false);
            }
        }));
        register(new PrivateHotkey("*options*", new ResultCallback() {
            @Override
            public void execute(Activity activity) {
                BaseActivity.openLoginOptions(activity);
            }
        }));
    }

    private void register(PrivateHotkey hotkey) {
        hotkeys.put(hotkey.getKey(), hotkey);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            clearInput();
        }
    }

    @Override
    public void handleHotkey(char keyCode, Activity activity) {
        if (!enabled || keyCode == 0 || activity == null) {
            return;
        }
        if (inputActivity != activity) {
            clearInput();
            inputActivity = activity;
        }
        input.append(keyCode);
        if (input.length() > MAX_INPUT) {
            input.delete(0, input.length() - MAX_INPUT);
        }
        String typed = input.toString();
        for (PrivateHotkey hotkey : hotkeys.values()) {
            if (typed.endsWith(hotkey.getKey())) {
                clearInput();
                run(hotkey, activity);
                return;
            }
        }
    }

    /**
     * Runs the hot key with the given text, as if typed; returns false if there is none.
     */
    public boolean invoke(String key, Activity activity) {
        PrivateHotkey hotkey = key == null ? null : hotkeys.get(key.trim());
        if (hotkey == null) {
            LogUtils.logValue("Private key:" + key + " is unknown", true);
            return false;
        }
        run(hotkey, activity);
        return true;
    }

    /**
     * Drops what was typed in the given activity.
     */
    public void clear(Activity activity) {
        if (inputActivity == activity) {
            clearInput();
        }
    }

    private void clearInput() {
        input.setLength(0);
        inputActivity = null;
    }

    private void run(final PrivateHotkey hotkey, final Activity activity) {
        if (hotkey.isRequiresConfirm()) {
            new AlertDialog.Builder(activity)
                    .setMessage("Run '" + hotkey.getKey() + "'?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hotkey.invoke(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            hotkey.invoke(activity);
        }
    }
}
