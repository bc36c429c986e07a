/*
 * Opens a URL through ViewUtils. When that reports failure, it shows a long toast saying no
 * application could open the link and logs the URL.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.LogUtils;
import atws.shared.R;
import atws.shared.util.ViewUtils;

public class LinkOpener {
    public static void openLink(Activity ctx, String link) {
        if (!ViewUtils.openUrl(ctx, link)) {
            // The cast selects the Context overload, which only reports the failure.
            openLink((Context)ctx, link);
        }
    }

    public static void openLink(Context ctx, String link) {
        Toast.makeText(ctx, R.string.FAILED_TO_OPEN_LINK_NO_APPLICATION, Toast.LENGTH_LONG).show();
        LogUtils.logFailure(String.format("Failed to open URL %s since no appropriate application found.", link));
    }
}
