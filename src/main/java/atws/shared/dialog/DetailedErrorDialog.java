/*
 * Shows an error message with an OK button and a details section that can be opened and closed,
 * with both its text and its open state taken from a NamedValue. The NamedValue's name becomes the
 * message. Its label, when not empty, becomes the details text, and its enabled flag records
 * whether the details are open. Tapping the details button or the triangle toggles the text, turns
 * the arrow between east and south, and writes the new state back into the NamedValue.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.NamedValue;

import atws.shared.AppResources;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.ViewUtils;

public class DetailedErrorDialog extends MessageDialog
{
    public DetailedErrorDialog(Activity activity, int id, NamedValue details)
    {
        this(activity, id, details, null, null);
    }

    public DetailedErrorDialog(Activity activity, int id, NamedValue details, Runnable ok, Runnable cancel)
    {
        // details must not be null here. The MessageDialog constructor inflates the layout given
        // by getLayoutId, which this class overrides, so the detail views already exist when
        // bindDetails looks them up.
        super(activity, id, details.getName(), null, ok, cancel);

        bindDetails(details);
    }

    protected TextView getDetailsButton()
    {
        return detailsButton;
    }

    protected TextView getDetailsText()
    {
        return detailsText;
    }

    @Override
    protected int getLayoutId()
    {
        return AppResources.LayoutIds.detailed_error_dlg;
    }

    @Override
    protected void setupButtons(int positiveButton, int negativeButton, int neutralButton, Runnable positiveAction,
            Runnable negativeAction, Runnable neutralAction)
    {
        super.setupButtons(positiveButton, negativeButton, neutralButton, positiveAction, negativeAction, neutralAction);
    }

    @Override
    protected void setupOkAndDiscard(Activity activity, int title, Runnable okAction, Runnable cancelAction)
    {
        super.setupOkAndDiscard(activity, title, okAction, cancelAction);
    }

    /**
     * Looks up the detail views in the inflated body. If the label has text, it shows the button
     * and sets the initial open state from isEnabled. With an empty label it hides both detail
     * views and sets up no listener or arrow.
     */
    protected void bindDetails(NamedValue details)
    {
        this.details = details;
        detailsButton = (TextView) getContentView2().findViewById(AppResources.ViewIds.detailsButton);
        detailsText = (TextView) getContentView2().findViewById(AppResources.ViewIds.detailsText);
        triangle = getContentView2().findViewById(AppResources.ViewIds.triangle);
        if (LogUtils.isNotEmpty(details.getLabel())) {
            detailsButton.setOnClickListener(toggleListener);

            detailsText.setText(details.getLabel());
            detailsButton.setVisibility(View.VISIBLE);
            detailsText.setVisibility(details.isEnabled() ? View.VISIBLE : View.GONE);

            // The arrow is drawn in the text colour resolved from the dialog's context.
            arrowDrawable = new TriangleDrawable(
                    ViewUtils.resolveColor(getContext(), android.R.attr.textColor));

            arrowDrawable.setDirection(TriangleDrawable.Direction.EAST);
            triangle.setBackground(arrowDrawable);
            triangle.setOnClickListener(toggleListener);
        } else {
            detailsButton.setVisibility(View.GONE);
            detailsText.setVisibility(View.GONE);
        }
    }


    /**
     * A field initializer runs right after the super constructor returns, so this listener is
     * already set when the constructor body calls bindDetails. It toggles based on the text's
     * current visibility, not on the NamedValue. It also invalidates the triangle so the new arrow
     * direction is redrawn.
     */
    private final View.OnClickListener toggleListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (detailsText.getVisibility() == View.VISIBLE) {
                detailsText.setVisibility(View.GONE);
                arrowDrawable.setDirection(TriangleDrawable.Direction.EAST);
                triangle.invalidate();
                if (details != null) {
                    details.setEnabled(false);
                }
            } else {
                detailsText.setVisibility(View.VISIBLE);
                arrowDrawable.setDirection(TriangleDrawable.Direction.SOUTH);
                triangle.invalidate();
                if (details != null) {
                    details.setEnabled(true);
                }
            }
        }
    };

    /**
     * Kept so that toggling can record the open state in it through setEnabled.
     */
    private NamedValue details;

    private TextView detailsButton;
    private TextView detailsText;
    private View triangle;

    private TriangleDrawable arrowDrawable;

}
