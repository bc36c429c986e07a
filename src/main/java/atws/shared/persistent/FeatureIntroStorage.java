/*
 * Saves and restores the state of all FeatureIntro constants as one string, and chooses which
 * intro, if any, to show next. load splits the string into per-item PropertyMaps and passes each
 * one to the constant named by its KEY. serialize writes every constant in declaration order.
 * getTopFeatureIntro first applies any pending upgrade state through checkUpgrade. It then keeps
 * the constants that are in STATE_TO_BE_SHOWN and whose condition holds, sorts them by priority
 * and applies the once-per-day limit. The instance holds no data of its own; the state lives in
 * the enum constants.
 */
package atws.shared.persistent;

import app.LogUtils;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ComponentLocator;

import com.connection.util.FieldTokenizer;

import properties.Loadable;
import properties.PropertyMap;
import properties.TextSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides collector for FeatureIntro elements, centralized to simplify storing state to persistent storage
 */
public class FeatureIntroStorage implements Loadable, TextSerializable {
    /**
     * Items are joined, and split again, on the default separator written twice.
     */
    private static final String separator = PropertyMap.defaultSeparator + PropertyMap.defaultSeparator;
    private static FeatureIntroStorage instance = null;

    public static FeatureIntroStorage getInstance() {
        // Created lazily on the first call, without locking.
        if (instance == null) instance = new FeatureIntroStorage();
        return instance;
    }

    private FeatureIntroStorage() {
    }

    /**
     * Matches by exact name(). Unknown or null keys give null, so their entries are skipped.
     */
    private static FeatureIntro findFeature(String key) {
        FeatureIntro[] values = FeatureIntro.values();
        for (FeatureIntro value : values) {
            if (value.name().equals(key)) return value;
        }
        return null;
    }

    /**
     * True if any constant's shownTime falls within the last 24 hours; this feeds the once-per-day
     * limit.
     */
    public static boolean hasRecentlyShown() {
        boolean hasShown = false;
        final FeatureIntro[] values = FeatureIntro.values();
        for (FeatureIntro value : values) {
            if (value.isShownRecently()) {
                hasShown = true;
                break;
            }
        }
        return hasShown;
    }

    /**
     * Load of serializable data
     */
    @Override
    public void load(String txtData) {
        // Constants with no token in txtData keep their current in-memory state.
        FieldTokenizer tokenizer = new FieldTokenizer(txtData, separator);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            PropertyMap pm = new PropertyMap(token);
            String key = pm.getString(FeatureIntro.Parser.KEY);
            FeatureIntro fi = findFeature(key);
            if (fi != null) fi.parseFrom(pm);
        }
    }

    /**
     * Serialize current data into string for store into persistent storage
     */
    @Override
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        FeatureIntro[] values = FeatureIntro.values();
        for (FeatureIntro value : values) {
            String serializedItem = value.serialize2();
            // The separator goes only between items, so three items give A, separator, B,
            // separator, C, with none at either end.
            if (sb.length() != 0) {
                sb.append(separator);
            }
            sb.append(serializedItem);
        }
        return sb.toString();
    }

    /**
     * Applies a pending upgrade state once. NEW_USER marks intros whose condition holds now as
     * SHOWN and the rest as TO_BE_SHOWN. UPGRADE only moves INITIAL ones to TO_BE_SHOWN.
     */
    public void checkUpgrade() {
        String upgrade = AppPreferences.instance.getLastUpgradeState();
        boolean stateUpdated2 = false;
        LogUtils.logRecord("checkUpgrade() lastUpgradeState=" + upgrade);
        if (LogUtils.isNotEmpty(upgrade)) {
            final FeatureIntro[] values = FeatureIntro.values();
            for (FeatureIntro featureIntro : values) {
                LogUtils.logRecord(" featureIntro=" + featureIntro);
                if (upgrade.equals(BaseTwsPlatform.StartupMode.NEW_USER.name())) {
                    if (featureIntro.canBeShown()) {
                        LogUtils.logRecord(featureIntro.name() + " set as SHOWN, applyDefaults");
                        stateUpdated2 = true;
                        featureIntro.restoreFrom(FeatureIntro.FeatureIntroState.STATE_SHOWN);
                        // activate() runs after SHOWN is set. For an auto-activating constant it
                        // rewrites the state to TO_BE_SHOWN and flushes. So MOBILE_TOUR_NEW with
                        // its key present ends as TO_BE_SHOWN, while TECHNICAL_INDICATORS with its
                        // condition true ends as SHOWN.
                        featureIntro.activate();
                    } else {
                        featureIntro.restoreFrom(FeatureIntro.FeatureIntroState.STATE_TO_BE_SHOWN);
                        stateUpdated2 = true;
                    }
                } else if (upgrade.equals(BaseTwsPlatform.StartupMode.UPGRADE.name())) {
                    FeatureIntro.FeatureIntroState featureState = featureIntro.getParser();
                    // Items already in TO_BE_SHOWN or SHOWN keep their state across an upgrade.
                    if (featureState == FeatureIntro.FeatureIntroState.STATE_INITIAL) {
                        LogUtils.logRecord(featureIntro.name() + " set as TO_BE_SHOWN");
                        stateUpdated2 = true;
                        featureIntro.restoreFrom(FeatureIntro.FeatureIntroState.STATE_TO_BE_SHOWN);
                    }
                }
            }

            if (stateUpdated2) {
                // One flush covers all the changes made in the loop.
                PersistentStorageImpl.getInstance().flush();
            }

            // Cleared even when nothing changed, so an unrecognized non-empty value is also used
            // up and the next call does nothing.
            AppPreferences.instance.setLastUpgradeState(null);
        }
    }

    public FeatureIntro getTopFeatureIntro() {
        FeatureIntro res = null;

        // Returns null unless isDemoOrFree() is true; checkUpgrade runs only on that branch.
        if (!ComponentLocator.getAppHost().isDemoOrFree()) {
            LogUtils.logRecord(" not allowed to display FeatureIntro for Demo or Free");
        } else {
            checkUpgrade();

            LogUtils.logRecord("getTopFeatureIntro()");

            List<FeatureIntro> list = new ArrayList<>(FeatureIntro.values().length);
            for (final FeatureIntro featureIntro : FeatureIntro.values()) {
                LogUtils.logRecord(" featureIntro=" + featureIntro + ", canBeShown=" + featureIntro.canBeShown());
                // Both the stored state and the live condition must allow the intro.
                if (featureIntro.getParser() == FeatureIntro.FeatureIntroState.STATE_TO_BE_SHOWN) {
                    if (featureIntro.canBeShown()) {
                        list.add(featureIntro);
                    }
                }
            }

            Collections.sort(list, new Comparator<FeatureIntro>() {
                @Override
                public int compare(FeatureIntro lhs, FeatureIntro rhs) {
                    // Sorts by priority, highest first. For 230 and 201 this gives 201 - 230 =
                    // -29, which puts 230 first. The priorities are small, so the subtraction
                    // cannot overflow.
                    return rhs.getSeparator() - lhs.getSeparator();
                }
            });
            LogUtils.logRecord("getTopFeatureIntro() sorted=" + list);

            if (!list.isEmpty()) {
                res = list.get(0);
                // Only the top candidate is checked. If it is limited and any intro was shown in
                // the last 24 hours, the result is null rather than the next one in the list.
                if (res.isLimitedToOncePerDay() && hasRecentlyShown()) {
                    LogUtils.logRecord(" not allowed to display multiple FeatureIntro dialogs in 24 h");
                    res = null;
                }
            }
        }
        return res;
    }
}
