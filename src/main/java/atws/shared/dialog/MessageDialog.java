/*
 * Alert dialog whose body is an inflated layout holding a message, an optional icon and an
 * optional checkbox, and whose buttons run Runnables given by the caller. There are two
 * construction paths. The Context path takes resource ids for up to three button titles and makes
 * the dialog non-cancellable. The Activity path shows OK, adds Discard when a cancel action is
 * given, and lets the dialog be cancelled. Subclasses change the body by overriding getLayoutId,
 * and can reach the inflated body through getContentView2 to bind further views.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class MessageDialog extends SafeAlertDialog
{
    /**
     * Called from the constructors during inflation, before any subclass fields are set, so an
     * override must not depend on subclass state.
     */
    protected int getLayoutId()
    {
        return AppResources.LayoutIds.icon_dialog;
    }

    /**
     * Set once in each constructor; setMessage and setExtraText both work on it.
     */
    private final View contentView2;

    public View getContentView2()
    {
        return contentView2;
    }

    public MessageDialog(Context ctx, String message, Drawable image,
            int okActionTitle, int cancelActionTitle, int miscActionTitle,
            final Runnable okAction, final Runnable cancelAction, final Runnable miscAction)
    {
        this(ctx, message, image, okActionTitle, cancelActionTitle, miscActionTitle, okAction, cancelAction, miscAction, null, false);
    }

    public MessageDialog(Context ctx, String message, Drawable image,
            int okActionTitle, int cancelActionTitle, int miscActionTitle,
            final Runnable okAction, final Runnable cancelAction, final Runnable miscAction,
            String checkBoxText, boolean checkBoxChecked)
    {
        super(ctx);
        // Inflation comes first so that setView receives the finished body, checkbox included.
        contentView2 = inflateContent(message, image, checkBoxText, checkBoxChecked);
        setView(contentView2);
        // The back key does not cancel this dialog; it closes through its buttons or through a
        // call to cancel or dismiss.
        setCancelable(false);
        setupButtons(okActionTitle, cancelActionTitle, miscActionTitle, okAction, cancelAction, miscAction);

        // Because of setCancelable(false) above, only a call to cancel() reaches this listener. It
        // then runs the same cancelAction as the negative button.
        if (cancelAction != null) {
            setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    cancelAction.run();
                }
            });
        }
    }

    /**
     * The positive button is always added, titled by okActionTitle. The negative and neutral
     * buttons are added only when their title id is non-zero and resolves to non-empty text.
     * Example: cancelActionTitle 0 with a valid miscActionTitle gives a dialog with only OK and a
     * neutral button.
     */
    protected void setupButtons(int okActionTitle, int cancelActionTitle, int miscActionTitle, final Runnable okAction, final Runnable cancelAction, final Runnable miscAction)
    {
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceLookup.getString(okActionTitle), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (okAction != null) {
                    okAction.run();
                }
            }
        });
        String cancelButtonLabel = null;
        // If a title id fails to resolve, the exception is swallowed and the label stays null.
        // That hides the button instead of failing construction.
        try {
            cancelButtonLabel = LogUtils.isZero(cancelActionTitle) ? null : ResourceLookup.getString(cancelActionTitle);
        } catch (Exception e) {
            //if cancelActionTitle is invalid, do not show the cancel button.
        }
        if (LogUtils.isNotEmpty(cancelButtonLabel)) {
            setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonLabel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
        }
        String miscButtonLabel = null;
        try {
            miscButtonLabel = LogUtils.isZero(miscActionTitle) ? null : ResourceLookup.getString(miscActionTitle);
        } catch (Exception e) {
            //if miscActionTitle is invalid, do not show the misc button.
        }
        if (LogUtils.isNotEmpty(miscButtonLabel)) {
            setButton(DialogInterface.BUTTON_NEUTRAL, miscButtonLabel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (miscAction != null) {
                        miscAction.run();
                    }
                }
            });
        }

    }


    public MessageDialog(Activity activity, String message, Drawable image, Runnable okAction)
    {
        this(activity, -1, message, image, okAction);
    }

    public MessageDialog(Activity activity, int title, String message, Drawable image, Runnable okAction)
    {
        this(activity, title, message, image, okAction, null);
    }

    public MessageDialog(Activity activity, int title, String message, Drawable image, Runnable okAction, Runnable cancelAction)
    {
        super(activity);
        contentView2 = inflateContent(message, image, null, false);
        setView(contentView2);
        // Unlike the three-button path, the back key cancels here. No OnCancelListener is set, so
        // cancelling this way runs neither action.
        setCancelable(true);
        setupOkAndDiscard(activity, title, okAction, cancelAction);
    }

    /**
     * OK runs okAction when it is non-null. Discard is added only for a non-null cancelAction, and
     * it dismisses the dialog before running that action.
     */
    protected void setupOkAndDiscard(Activity activity, int title, final Runnable okAction, final Runnable cancelAction)
    {
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceLookup.getString(AppResources.StringRes.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (okAction != null) {
                    okAction.run();
                }
            }
        });

        if (cancelAction != null) {
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourceLookup.getString(AppResources.StringRes.DISCARD), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    MessageDialog.this.dismiss();
                    if (cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
        }
    }

    /**
     * A null message keeps the layout's own label text. A message is passed through formatLinks,
     * and LinkMovementMethod is set, so links in it can be tapped. The icon is shown only for a
     * non-null image, and the checkbox is always bound as visible.
     */
    private View inflateContent(String message, Drawable image, String checkBoxText, boolean checkBoxChecked)
    {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(getLayoutId(), null);

        if (message != null) {
            TextView label = ViewUtils.findTextView(view, AppResources.ViewIds.label);
            label.setText(ViewUtils.formatLinks(message));
            label.setMovementMethod(LinkMovementMethod.getInstance());
        }

        bindCheckBox(view, checkBoxText, checkBoxChecked, true);

        if (image != null) {
            ImageView icon = (ImageView) view.findViewById(AppResources.ViewIds.icon);
            icon.setImageDrawable(image);
            icon.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private CheckBox checkBox;

    /**
     * With non-empty text and visible set, this inflates the stub only the first time, since
     * checkBox stays null until then, and then fills in the checkbox. Otherwise it hides an
     * existing checkbox, but only when visible is false. Empty text leaves checkBox null.
     */
    private void bindCheckBox(View dialogView, String checkBoxText, boolean checkBoxChecked, boolean isCheckboxVisible)
    {
        if (LogUtils.isNotEmpty(checkBoxText) && isCheckboxVisible) {
            if (checkBox == null) {
                ViewStub stub = (ViewStub) dialogView.findViewById(AppResources.ViewIds.check_box_stub);
                stub.inflate();
            }
            checkBox = (CheckBox) dialogView.findViewById(AppResources.ViewIds.dialog_check_box);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checkBoxChecked);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            if (checkBox != null && !isCheckboxVisible) {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the extra label only for non-empty text and hides it otherwise; a layout without that
     * view is left untouched.
     */
    public void setExtraText(String text)
    {
        TextView extraTextView = (TextView) contentView2.findViewById(AppResources.ViewIds.extra_text_label);
        if (extraTextView != null) {
            boolean empty = LogUtils.isEmpty(text);
            extraTextView.setVisibility(empty ? View.GONE : View.VISIBLE);
            if (!empty) {
                extraTextView.setText(text);
            }
        }
    }

    /**
     * Unlike the constructor path, this uses formatMessage rather than formatLinks and sets no
     * movement method. A missing label is logged, not thrown.
     */
    public void setMessage(String msg)
    {
        TextView label = ViewUtils.findTextView(contentView2, AppResources.ViewIds.label);
        if (label != null) {
            label.setText(ViewUtils.formatMessage(msg));
        } else {
            LogUtils
                    .logFailure(String.format("Failed update message %s since failed to find  TextView with id=%s", msg, "R.id.label"));
        }
    }
}
