/*
 * Wires an ad view: tapping it runs the click callback, and tapping its dismiss icon hides it,
 * records the dismissal in the user's persistent settings when those exist, and then runs the
 * dismissal callback.
 */
package atws.activity.contractdetails;

import android.view.View;

import atws.app.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

public class WheelAdController {
    private final View view;
    private final Runnable onDismissed;

    public WheelAdController(View adView,
                             final Runnable onClickRunnable,
                             Runnable onDismissed) {
        view = adView;
        this.onDismissed = onDismissed;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRunnable.run();
            }
        });

        View dismissView = view.findViewById(R.id.wheel_ad_dismiss_icon);
        // The layout must contain wheel_ad_dismiss_icon, because its listener is set without a
        // null check.
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setVisible(boolean visible) {
        // Acts only when the state differs: a visible view asked to be visible gives true ^ true,
        // which is false, so nothing changes. Any visibility other than VISIBLE counts as hidden.
        if ((view.getVisibility() == View.VISIBLE) ^ visible) {
            ViewUtils.setVisibleOrHide(view, visible);
        }
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            settings.markDismissed();
        }
        onDismissed.run();
    }
}
