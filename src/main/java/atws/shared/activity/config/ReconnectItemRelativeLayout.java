/*
 * Settings row layout whose help string resource is looked up from FingerprintAuthManager each
 * time InfoButtonLayout asks, paired with dialog id 129. Once inflated, its after-title image is
 * set non-clickable.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import atws.shared.AppResources.ViewIds;
import atws.shared.auth.token.FingerprintAuthManager;

public class ReconnectItemRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return FingerprintAuthManager.getSecureAccessHelpResId();
    }

    @Override
    int getDialogId() {
        return 129;
    }

    public ReconnectItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReconnectItemRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Requires the inflated content to hold an ImageView with the after_title id. A missing
        // view or a view of another type throws here.
        ImageView after_title = (ImageView) findViewById(ViewIds.after_title);
        after_title.setClickable(false);
    }
}
