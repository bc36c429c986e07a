package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.FeatureIntroStorage;
import atws.shared.persistent.PersistentStorageImpl;

/**
 * Manages invocation of feature intro dialogs.
 * Reads feature info from FeatureIntroStorage, tracks if dialog created,
 * creates dialog and update state when dialog show.
 */
public class FeatureIntroManager {
    /** Singleton */
    public static FeatureIntroManager INSTANCE = new FeatureIntroManager();

    /** Feature intro of last shown dialog.*/
    private FeatureIntro shownDialogInfo;

    /** Defines if intro already checked. */
    private boolean introChecked;

    private FeatureIntroManager() {
    }

    /**
     * Resets internal flag to allow showing intro dialog again.
     */
    public void reset() {
        // Called to allow showIntro to look up storage again; otherwise it runs at most once per
        // reset.
        introChecked = false;
    }

    /**
     * Checks if intro should be shown based on intent.
     */
    public void showIfRequested(final Activity host, final Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("atws.check.feature.intro")) {
            showIntro(host);
        }
    }

    /**
     * Check if need to show feature intro dialog and if yes do it.
     */
    public void showIntro(final Activity host) {
        if (!introChecked) {
            // Set before the lookup, so a missing intro or a zero dialog code still counts as
            // checked until reset.
            introChecked = true;
            final FeatureIntro featureIntro = FeatureIntroStorage.getInstance().getTopFeatureIntro();

            if (featureIntro != null) {
                shownDialogInfo = featureIntro;
                final int code = shownDialogInfo.getDialogCode();
                if (code != 0) {
                    // Code 0 means no dialog; a non-zero code goes through the activity's
                    // onCreateDialog, which is expected to call createDialog with the same code.
                    host.showDialog(code);
                    // dialog created in callback onCreateDialog.
                }
            }
        }
    }

    /**
     * Creates the dialog.
     * If given dialog has the same code as shownDialogInfo
     * returns valid dialog, otherwise returns null.
     */
    public Dialog createDialog(final int dialogCode, final Activity host) {
        final Dialog result;
        // Codes for other dialogs return null so the activity can handle them itself.
        if (shownDialogInfo != null && shownDialogInfo.getDialogCode() == dialogCode) {
            result = shownDialogInfo.createDialog(host);
            if (result != null) {
                // Marked shown and flushed only when a dialog was actually built, so a failed
                // creation lets the intro be offered again.
                shownDialogInfo.restoreFrom(FeatureIntro.FeatureIntroState.STATE_SHOWN);
                shownDialogInfo.setShownTime(System.currentTimeMillis());
                PersistentStorageImpl.getInstance().flush();
            }
        } else {
            result = null;
        }
        return result;
    }
}
