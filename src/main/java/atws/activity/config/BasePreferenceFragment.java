/*
 * Base class for the app's preference screens. It also acts as a DialogFragmentHost with no-op
 * defaults: no dialogs are prepared, and the content is the null subscription. Rows are bound with
 * dividers, and in AQA mode or on the login options screen they also show a summary looked up from
 * SETTING_NAMES by title. A shared-preference listener is registered in onResume and removed in
 * onPause. It flushes log sinks when logging keys change and then calls the onPreferenceChanged
 * hook. Helpers remove a preference by key at any depth, set or token-format titles, and show the
 * values of disabled text preferences. Every lifecycle callback is logged before it is delegated.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.AsyncLogger;
import app.LogUtils;
import app.SettingNames;

import app.i18n.AppStrings;

import atws.activity.base.BaseFragment;
import atws.activity.base.DialogFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.errorreport.ErrorReportUploader;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements DialogFragmentHost {

    /**
     * This field is set in onCreateView. findView called before that throws, and the field is not
     * cleared when the view is destroyed.
     */
    private View m_rootView;
    /**
     * Both fields are non-null only between onResume and onPause. The listener is kept in a field
     * because SharedPreferences holds registered listeners only weakly.
     */
    private SharedPreferences m_sharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener m_listener;

    @Override
    public Activity getActivity2() {
        return super.getActivity();
    }

    @Override
    public void refresh() {
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public View findView(int id1) {
        // This only resolves after onCreateView has stored the root view.
        return m_rootView.findViewById(id1);
    }

    @Override
    public boolean prepareDialog(int id1, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public BaseSubscription<?> getContent() {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Divider and summary handling is layered on top of the standard binding, after super has
        // bound the row.
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                // Groups such as categories and nested screens get neither dividers nor summaries.
                // Only leaf preferences do.
                if (!(preference instanceof PreferenceGroup)) {
                    // draw separators between preferences
                    holder.setDividerAllowedAbove(true);
                    holder.setDividerAllowedBelow(true);

                    // The summary text comes from SETTING_NAMES, looked up by the title string. A
                    // title with no entry in the map passes a null summary.
                    if ((AppPreferences.INSTANCE.isAqaMode() || getActivity() instanceof LoginOptionsActivity) && LogUtils.hasText(preference.getTitle())) {
                        ViewUtils.setSummary(holder.itemView, (CharSequence) SettingNames.SETTING_NAMES.get(preference.getTitle().toString()));
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        BaseFragment.logFragmentState(this, "onResume()");
        super.onResume();
        // The preferences object is fetched again on each resume, because onPause clears it.
        m_sharedPreferences = getPreferenceManager().getSharedPreferences();

        // Set up a listener whenever a key changes
        m_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key1) {
                // Log sinks are flushed before the subclass hook runs, so output already buffered
                // is written out when a logging setting changes.
                if ("EXTENDED_LOG".equals(key1) || "DEBUG".equals(key1)) {
                    AsyncLogger.getInstance().flushSinks();
                }
                BasePreferenceFragment.this.onPreferenceChanged(key1);
            }
        };
        m_sharedPreferences.registerOnSharedPreferenceChangeListener(m_listener);

        // Summaries are refreshed on every resume, so disabled text fields show their current
        // stored value.
        updateDisabledSummaries(getPreferenceScreen());

        // Log upload is wired to the "UPLOAD_LOG" preference if the screen defines one.
        ErrorReportUploader.attachToPreference(findPreference("UPLOAD_LOG"), getActivity(), false);
    }

    /**
     * The default hook does nothing. Subclasses override it to react to a changed key while the
     * screen is resumed.
     */
    protected void onPreferenceChanged(String key1) {
    }

    @Override
    public void onPause() {
        BaseFragment.logFragmentState(this, "onPause()");
        super.onPause();
        // The null check covers a pause that had no matching resume registration.
        if (m_sharedPreferences != null && m_listener != null) {
            m_sharedPreferences.unregisterOnSharedPreferenceChangeListener(m_listener);
        }
        m_listener = null;
        m_sharedPreferences = null;
    }

    public boolean removePreferenceByKey(String key1) {
        // A null or empty key returns false without a search. Otherwise the search is depth-first
        // from the root screen.
        return LogUtils.hasText(key1) && removePreferenceRecursive(key1, getPreferenceScreen());
    }

    /**
     * This returns true once the key has been removed from this group or any nested group, and it
     * stops at the first match. For example, with key "b" two levels down, the inner call removes
     * it and each outer level returns true. Null keys compare as "", which never matches, because
     * the caller requires text.
     */
    private static boolean removePreferenceRecursive(String key1, PreferenceGroup parentPreference) {
        boolean belongsToParent = false;
        for (int idx = 0; idx < parentPreference.getPreferenceCount(); idx++) {
            Preference preference = parentPreference.getPreference(idx);
            if (LogUtils.orEmpty(preference.getKey()).equals(key1)) {
                // The search stops at the first match even if removePreference reports false, and
                // in that case the result is false.
                belongsToParent = parentPreference.removePreference(preference);
                break;
            } else if (preference instanceof PreferenceGroup) {
                if (removePreferenceRecursive(key1, (PreferenceGroup)preference)) {
                    belongsToParent = true;
                    break;
                }
            }
        }
        return belongsToParent;
    }

    /**
     * Set the title of a Preference by Key
     */
    public void setPreferenceTitle(String key1, String titleStr) {
        // An unknown key is ignored without error.
        Preference p1 = getPreferenceManager().findPreference(key1);
        if (p1 != null) {
            p1.setTitle(titleStr);
        }
    }

    /**
     * Set the title of a Preference with its tokens replaced.
     *
     * @param replace Replacements for the tokens in the preference title.
     */
    public void setFormattedTitle(Preference p1, String... replace) {
        // p1 must have a non-null title, because it is read through toString before the tokens are
        // replaced.
        String title = AppStrings.replaceTokens(p1.getTitle().toString(), replace);
        p1.setTitle(title);
    }

    /**
     * Set the formatted title of a Preference by Key
     */
    public void setFormattedTitleByKey(CharSequence key, String... replace) {
        // Lookup goes through the fragment's findPreference. A missing key leaves nothing changed.
        Preference p1 = findPreference(key);
        if (p1 != null) {
            setFormattedTitle(p1, replace);
        }
    }

    protected static void updateDisabledSummaries(PreferenceGroup preferenceGroup) {
        for (int idx = 0; idx < preferenceGroup.getPreferenceCount(); idx++) {
            Preference preference = preferenceGroup.getPreference(idx);
            // A disabled text preference shows its current text as its summary. It is drawn as
            // enabled through setShouldDisableView(false) but cannot be selected, so the value
            // reads normally but cannot be edited.
            if (preference instanceof EditTextPreference && !preference.isEnabled()) {
                EditTextPreference pref = (EditTextPreference)preference;
                preference.setSummary(pref.getText());
                preference.setShouldDisableView(false);
                preference.setSelectable(false);
            }
            // The method recurses so that text preferences inside categories and nested screens
            // are handled too.
            if (preference instanceof PreferenceGroup) {
                updateDisabledSummaries((PreferenceGroup)preference);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Each lifecycle callback logs the fragment state before calling super, so the log order
        // follows the order of entry.
        BaseFragment.logFragmentState(this, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BaseFragment.logFragmentState(this, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseFragment.logFragmentState(this, "onCreateView()");
        // The root view is kept for findView.
        m_rootView = super.onCreateView(inflater, container, savedInstanceState);
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BaseFragment.logFragmentState(this, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        BaseFragment.logFragmentState(this, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        BaseFragment.logFragmentState(this, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        BaseFragment.logFragmentState(this, "onStart()");
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        BaseFragment.logFragmentState(this, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        BaseFragment.logFragmentState(this, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Only logging happens here, and m_rootView still points at the old view after
        // destruction.
        BaseFragment.logFragmentState(this, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        BaseFragment.logFragmentState(this, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        BaseFragment.logFragmentState(this, "onDetach()");
        super.onDetach();
    }
}
