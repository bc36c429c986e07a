/*
 * Makes a layout's R.id.after_title image, when present, visible, gives it the info icon, and
 * makes it clickable. On click it shows the subclass's dialog through the hosting Activity. If no
 * Activity can be found, it shows the subclass's message as a long Toast instead.
 */
package atws.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.LogUtils;

import atws.shared.R;
import atws.shared.util.ViewUtils;

public abstract class InfoButtonLayout extends RelativeLayout {

    public InfoButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoButtonLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView info = (ImageView) findViewById(R.id.after_title);
        if (info != null) {
            info.setVisibility(View.VISIBLE);
            // The new or old info drawable is chosen by ViewUtils.isNewInfoIconEnabled() at
            // inflate time.
            info.setImageResource(ViewUtils.isNewInfoIconEnabled() ? R.drawable.info_new : R.drawable.info);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int messageId = getMessageId();

                    Context context = getContext();
                    // A themed wrapper may sit around the Activity. Only one level is unwrapped,
                    // so a deeper nesting still falls through to the Toast branch.
                    if (!(context instanceof Activity) && context instanceof ContextThemeWrapper) {
                        context = ((ContextThemeWrapper) context).getBaseContext();
                    }
                    if (context instanceof Activity) {
                        ((Activity) context).showDialog(getDialogId());
                    } else {
                        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                        LogUtils.logVerbose("Unexpected context type '" + context.getClass().getName() + "', expected '" + ContextThemeWrapper.class.getName() + "'");
                    }
                }
            });
        }
    }

    /**
     * Id passed to Activity.showDialog when an Activity is found.
     */
    abstract int getDialogId();

    /**
     * String resource shown in the Toast fallback.
     */
    abstract int getMessageId();
}
