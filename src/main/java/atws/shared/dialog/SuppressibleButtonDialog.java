/*
 * Dialog that offers a row of option buttons plus a checkbox for remembering the chosen option, so
 * the question need not be asked again. Callers first build the buttons with show(values,
 * serverIds, action, listener), then call showIfAllowed. showIfAllowed either replays a stored
 * choice to the listener and runs the action, or displays the dialog. Each option string is a
 * label, optionally followed by a pipe and flags; flags containing s mark the option suppressible.
 * While the checkbox is checked, only suppressible buttons stay visible, and a click saves the
 * chosen option.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.text.method.LinkMovementMethod;

import app.LogUtils;
import app.StringUtils;
import app.i18n.AppStrings;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import properties.PropertyMap;
import pricing.IdRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuppressibleButtonDialog extends OcraHandler
{
    /**
     * Holds one option: the localized OK label, flagged suppressible with |s. The list is public
     * and mutable, so any change affects every user of it.
     */
    public static final List<String> defaultOptions = new ArrayList<>();
    public static final int buttonsLayoutId;
    private final ViewGroup buttonsPanel;

    static {
        defaultOptions.add(ResourceLookup.getString(AppResources.StringRes.OK) + "|s");
        buttonsLayoutId = AppResources.LayoutIds.message_suppressible_buttons;
    }

    private static final Comparator<String> suppressibleFirst = new Comparator<String>()
    {
        public int compare(String o1, String o2)
        {
            return compareStrings(o1, o2);
        }

        public int compareStrings(String o1, String o2)
        {
            boolean s1 = o1.contains("s");
            if (s1 && !LogUtils.areEqual(o1, o2)) {
                return 1;
            }

            boolean s2 = o2.contains("s");
            if (s2 && !LogUtils.areEqual(o2, o1)) {
                return -1;
            }

            return 0;
        }
    };

    /**
     * Guards button clicks; a subclass that returns false makes clicks do nothing.
     */
    protected boolean isEnabled()
    {
        return true;
    }

    /**
     * A message can be suppressed when its id is one the server registered as suppressible.
     */
    public static boolean isSuppressible(String messageId)
    {
        return LogUtils.isNotEmpty(messageId) && IdRegistry.isRegistered(messageId);
    }

    public SuppressibleButtonDialog(Activity activity, int title, String messageId, boolean hasCheckboxSuppress, boolean suppress)
    {
        this(activity, title, messageId, hasCheckboxSuppress, suppress, buttonsLayoutId, null);
    }

    public SuppressibleButtonDialog(Activity activity, int title, String messageId, boolean hasCheckboxSuppress, boolean suppress, int buttonsLayoutId, List<String> serverIds)
    {
        super(activity, title, buttonsLayoutId);
        msgId = messageId;
        this.serverIds = serverIds;

        // The listener is attached before setChecked. The panel is still empty at this point, so
        // the initial state takes effect only when show reads the checkbox.
        checkBox.setOnCheckedChangeListener(checkedChangeListener);

        if (!hasCheckboxSuppress) {
            checkBox.setVisibility(View.GONE);
        }

        buttonsPanel = (ViewGroup) findViewById(AppResources.ViewIds.buttons);

        checkBox.setChecked(suppress);
        setCancelable(false);

        // Once the base class runs this, the current stored selection is reported to the listener.
        // Nothing is reported if no listener has been set by then.
        runWhenReady(new Runnable()
        {
            public void run()
            {
                if (selectionListener != null) {
                    selectionListener.onSelected(getSelection());
                }
            }
        });
    }

    public interface SelectionListener
    {
        public void onSelected(String selectedButton);
    }

    /**
     * Registered keys go to user persistent settings when those exist. Any other key, or a missing
     * settings object, falls back to the handler's default properties.
     */
    protected PropertyMap getStorage(String key)
    {
        PropertyMap storage;
        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (IdRegistry.isRegistered(key) && settings != null) {
            storage = settings.getProperties();
        } else {
            storage = getOcraHandler().getDefaultProperties();
        }
        return storage;
    }

    private final String msgId;

    private final List<String> serverIds;


    private SelectionListener selectionListener;

    /**
     * Set by show, and run by showIfAllowed when a stored choice lets the dialog be skipped.
     */
    private Runnable pendingAction;

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            for (int i = 0; i < buttonsPanel.getChildCount(); i++) {
                View button = buttonsPanel.getChildAt(i);
                // Every child of buttonsPanel must carry the suppressible_state tag set by
                // configureButton, because the cast unboxes it. When checked, all non-suppressible
                // buttons are hidden; when unchecked, all buttons are shown.
                boolean visible = !isChecked || ((Boolean) button.getTag(AppResources.ViewIds.suppressible_state));
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Builds the buttons only and does not display the dialog. Call it before showIfAllowed, which
     * needs the action and listener stored here. values is sorted in place. serverIds, when
     * non-null, must pair with values by index and be at least as long.
     */
    public void show(List<String> values, List<String> serverIds, Runnable action, SelectionListener listener)
    {
        selectionListener = listener;
        pendingAction = action;
        View.OnClickListener buttonListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (isEnabled()) {
                    String option = (String) v.getTag(AppResources.ViewIds.suppressible_option_id);
                    // Saving happens only while the checkbox is checked. The option is stored
                    // under the message id, dialogs are saved, and then the settings are committed
                    // if they exist.
                    if (checkBox.isChecked()) {
                        saveSelection(option);
                        ComponentLocator.getStorage().saveDialogs();
                        // attempt to commit changes to properties
                        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
                        if (settings != null) {
                            settings.commit();
                        }
                    }
                    if (selectionListener != null) {
                        selectionListener.onSelected(option);
                    }
                    // The action is handed to the inherited dismissAction field before dismiss().
                    dismissAction = action;
                    dismiss();
                }
            }
        };

        boolean hideSuppressible = checkBox.isChecked();

        LayoutInflater inflater = getLayoutInflater();
        // The pairing with server ids is built before sorting, so each value keeps its own id
        // after reordering. For a duplicate value, the last id wins.
        Map<String, String> sidsById = new HashMap<>();
        for (int i = 0; i < values.size(); i++) {
            sidsById.put(values.get(i), serverIds != null ? serverIds.get(i) : null);
        }
        Collections.sort(values, suppressibleFirst);
        for (int i = 0; i < values.size(); i++) {
            Button button = (Button) inflater.inflate(AppResources.LayoutIds.suppressible_button, null);
            button.setOnClickListener(buttonListener);
            String key = values.get(i);
            String servId = sidsById.get(key);
            configureButton(key, servId, button, hideSuppressible);
            buttonsPanel.addView(button);
        }
    }

    /** Shows the text, markup already applied, as the message of the dialog. */
    public void setLabel(CharSequence text)
    {
        TextView label = (TextView) getContentView().findViewById(AppResources.ViewIds.label);
        if (label != null) {
            label.setText(text);
        }
    }

    public void setMessage(CharSequence text)
    {
        setLabel(text);
    }

    public void setMessage(int textId)
    {
        setLabel(ResourceLookup.getString(textId));
    }

    /**
     * Adds a line under the message, typically a sentence with a link; with linksClickable the
     * links in it open when tapped.
     */
    public void appendLink(CharSequence text, boolean linksClickable)
    {
        TextView label = (TextView) getContentView().findViewById(AppResources.ViewIds.label);
        if (label != null) {
            // A newline separates the appended text only when the label already has content.
            if (label.length() > 0) {
                label.append("\n");
            }
            label.append(text);
            if (linksClickable) {
                label.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * A message the user asked not to see again is answered with the stored choice instead of
     * being shown; any other message is shown.
     */
    public void showIfAllowed()
    {
        // Only ids registered as suppressible are looked up; any other id always shows the dialog.
        String stored = isSuppressible(msgId) ? getSelection() : null;
        if (LogUtils.isNotEmptyText(stored)) {
            if (selectionListener != null) {
                selectionListener.onSelected(stored);
            }
            Runnable action = pendingAction;
            // dismissAction is cleared because the dialog is never shown and the action runs
            // directly here.
            dismissAction = null;
            if (action != null) {
                action.run();
            }
        } else {
            show();
        }
    }

    protected String getSelection()
    {
        return resolveSelection(msgId);
    }

    /**
     * For registered ids, looks in persistent settings first, then falls back to default
     * properties when nothing was found there. A non-empty local value is replaced by the value
     * StringUtils.firstMatchingPrefix returns for serverIds, when that value is non-empty and
     * differs by LogUtils.equalsIgnoreEmpty. The conflict is logged. Example: local OK with server
     * Cancel returns Cancel.
     */
    protected String resolveSelection(String messageId)
    {
        String locallySaved = null;
        if (IdRegistry.isRegistered(messageId)) {
            PersistentSettings persistentSettings = UserPersistentStorage.getPersistentSettings();
            if (persistentSettings != null) {
                locallySaved = (String) persistentSettings.getProperties().get(messageId);
            }
        }
        if (locallySaved == null) {
            locallySaved = (String) getOcraHandler().getDefaultProperties().get(messageId);
        }
        if (LogUtils.isNotEmpty(locallySaved)) {
            String serverSent = StringUtils.firstMatchingPrefix(serverIds);
            if (LogUtils.isNotEmpty(serverSent) && !LogUtils.equalsIgnoreEmpty(locallySaved, serverSent)) {
                LogUtils.logFailure(String.format("ButtonMessage.getSelection: locally saved msgID=%s [val=%s] conflicts with IServer's [val=%s], using IServer's", messageId, locallySaved, serverSent));
                locallySaved = serverSent;
            }
        }
        return locallySaved;
    }

    protected void saveSelection(String option)
    {
        saveOption(msgId, option);
    }

    protected void saveOption(String key, String option)
    {
        getStorage(key).put(key, option);
    }

    /**
     * The stored id is the server id when one is given, otherwise the label part. The button text
     * is the translation, or the label itself when the translation is empty. Example: Cancel|s
     * with no server id is tagged Cancel and is suppressible, so it stays visible. Retry has no
     * flags, so it is hidden while hideSuppressible is true.
     */
    private static void configureButton(String key, String servId, Button button, boolean hideSuppressible)
    {
        String[] keyFlags = key.split("\\|");
        Boolean suppressible = (keyFlags.length > 1 ? keyFlags[1] : "").contains("s");
        if (keyFlags.length > 1) {
            key = keyFlags[0];
        }
        button.setTag(AppResources.ViewIds.suppressible_option_id, servId == null ? key : servId);
        String value = AppStrings.translate(key);
        button.setText(LogUtils.isNotEmpty(value) ? value : key);
        button.setTag(AppResources.ViewIds.suppressible_state, suppressible);
        button.setVisibility((hideSuppressible && !suppressible) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isValid()
    {
        // Valid only when the base class reports a selection available and a non-empty choice is
        // stored.
        boolean valid = false;
        if (isSelectionAvailable()) {
            String selection = getSelection();
            valid = selection != null && LogUtils.isNotEmpty(selection.toString());
        }
        return valid;
    }

    @Override
    public void onPrepared()
    {
    }

}
