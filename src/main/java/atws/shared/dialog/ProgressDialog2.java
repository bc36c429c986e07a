/*
 * Alert dialog with an inflated progress bar, a message and a single negative button. The button
 * calls cancel(), so the button, the back key and outside taps, when these are allowed, all end in
 * the same closer listener.
 */
package atws.shared.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;

public class ProgressDialog2 extends SafeAlertDialog
{
    protected int getLayoutId()
    {
        return AppResources.LayoutIds.progress_dialog;
    }

    private final View progressView;
    private ProgressBar progressBar;

    public ProgressDialog2(Context context, String message, boolean containsProcess, boolean disallowTouchCancel, int cancelText, DialogInterface.OnCancelListener closer)
    {
        super(context);

        progressView = inflateView();
        setView(progressView);
        setMessage(message);

        // containsProcess decides whether the back key may cancel; disallowTouchCancel is inverted
        // to decide whether outside taps may.
        setCancelable(containsProcess);
        setCanceledOnTouchOutside(!disallowTouchCancel);

        setOnCancelListener(closer);

        setButton(DialogInterface.BUTTON_NEGATIVE, ResourceLookup.getString(cancelText), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
    }

    private View inflateView()
    {
        View view = getLayoutInflater().inflate(getLayoutId(), null);
        progressBar = (ProgressBar) view.findViewById(AppResources.ViewIds.progressBar);
        return view;
    }

    /**
     * progressBar is set by inflateView during construction, so this can be called at any time
     * afterwards.
     */
    public void setProgress(int value)
    {
        progressBar.setProgress(value);
    }
}
