/*
 * Builds a full-screen, untitled, transparent dialog that shows a hint: a title, text, an image,
 * an OK button and a close icon. The OK button and the close icon each run their given action on
 * the owner activity's UI thread. When an action is null, they fall back to cancelling the dialog.
 * An optional animation can be started on the image when the dialog appears.
 */
package atws.shared.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.app.ActivityAwareDialog;

public class HintDialog extends ActivityAwareDialog
{
    public ImageView getHintImage()
    {
        return hintImage;
    }

    protected int getLayoutId()
    {
        return AppResources.LayoutIds.hint_dialog;
    }

    private final ImageView hintImage;

    public HintDialog(Context context, String title, String text, String buttonText, Drawable drawable, final Runnable okAction, final Runnable closeAction)
    {
        super(context);
        // Android requires requestWindowFeature to be called before setContentView, and throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        final Window window = getWindow();
        // Matching the parent in both directions, clearing the dim and using a transparent
        // background let the layout cover the whole screen without darkening what lies behind it.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Looked up once and kept final; setImage and the show animation both rely on it.
        hintImage = (ImageView) findViewById(AppResources.ViewIds.hint_image);

        // These setters run after setContentView so that their findViewById lookups find the
        // views.
        setTitle(title);
        setText(text);
        setButtonText(buttonText);
        setOkAction(okAction);
        setCloseAction(closeAction);
        setImage(drawable);
    }

    public void setTitle(final String title)
    {
        final TextView control = (TextView) findViewById(AppResources.ViewIds.hint_title);
        if (control != null) {
            control.setText(title);
        }
    }

    public void setText(String text)
    {
        final TextView control = (TextView) findViewById(AppResources.ViewIds.hint_text);
        if (control != null) {
            control.setText(text);
        }
    }

    public void setButtonText(String text)
    {
        final Button control = (Button) findViewById(AppResources.ViewIds.ok_button);
        if (control != null) {
            control.setText(text);
        }
    }

    /**
     * A null drawable keeps whatever image the layout already shows.
     */
    public void setImage(Drawable drawable)
    {
        if (drawable != null && hintImage != null) {
            hintImage.setImageDrawable(drawable);
        }
    }

    public void setOkAction(final Runnable action)
    {
        final Button control = (Button) findViewById(AppResources.ViewIds.ok_button);
        if (control != null) {
            control.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // With a null action, OK falls back to cancelAction, which just cancels the
                    // dialog.
                    getOwnerActivity().runOnUiThread(action == null ? cancelAction : action);
                }
            });
        }
    }

    public void setCloseAction(final Runnable action)
    {
        final View control = findViewById(AppResources.ViewIds.hint_close_icon);
        control.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getOwnerActivity().runOnUiThread(action == null ? cancelAction : action);
            }
        });
    }

    /**
     * Replaces any earlier OnShowListener, and starts the animation each time the dialog is shown.
     */
    public void setShowAnimation(final Animation animation)
    {
        setOnShowListener(new OnShowListener()
        {
            public void onShow(final DialogInterface dialog)
            {
                getHintImage().startAnimation(animation);
            }
        });
    }

    /**
     * Set by a field initializer, which runs before the constructor body, so it already exists
     * when the constructor wires the OK button and close icon.
     */
    private final Runnable cancelAction = new Runnable()
    {
        public void run()
        {
            cancel();
        }
    };
}
