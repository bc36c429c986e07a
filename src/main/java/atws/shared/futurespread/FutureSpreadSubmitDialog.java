/*
 * Shows a bottom sheet with a title and two tappable halves, and reports which half the user
 * tapped. The constructor inflates the layout and pins the window to the bottom at full width. It
 * also wires both halves and cancellation and keeps the sheet from being dragged away. A tap on
 * either half dismisses the sheet and then calls the matching method of the
 * FutureSpreadSubmitListener passed in. setSubmitTitle can rewrite the title text later.
 */
package atws.shared.futurespread;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StyleRes;
import atws.shared.AppResources.ViewIds;

public class FutureSpreadSubmitDialog extends BottomSheetDialog {

    private View contentView;
    private FutureSpreadSubmitListener submitListener;

    public FutureSpreadSubmitDialog(Activity activity, FutureSpreadSubmitListener submitUpListener, String title, boolean isDarkTheme) {
        // The dark flag selects FutureSpreadDialogDark as the dialog style; otherwise
        // FutureSpreadDialog is used.
        super(activity, (isDarkTheme) ? StyleRes.FutureSpreadDialogDark : StyleRes.FutureSpreadDialog);

        this.submitListener = submitUpListener;
        LayoutInflater inflater = getLayoutInflater();
        contentView = inflater.inflate(LayoutIds.futures_spread_submit_dlg, null);
        setContentView(contentView);

        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Touches outside the sheet pass through to the window behind it. Plain assignment
        // replaces every flag already set on the window rather than adding this one.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        contentView.findViewById(ViewIds.left_side_container).setOnClickListener(leftSideClickListener);
        contentView.findViewById(ViewIds.right_side_container).setOnClickListener(rightSideClickListener);
        setOnCancelListener(cancelListener);
        updateTitle(title);

        // The parent of the content view is the sheet container created by setContentView, so this
        // lookup only works after the content view has been set.
        BottomSheetBehavior<View> bsb = BottomSheetBehavior.from((View) contentView.getParent());
        // Without this the sheet could be swiped fully off screen; the user leaves only through
        // the two halves or by cancelling.
        bsb.setHideable(false);

        // Elevation shadows are drawn only from Lollipop on, so older devices show a shadow view
        // instead, flipped vertically with a scale of -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View shadow = contentView.findViewById(ViewIds.topShadowView);
            shadow.setVisibility(View.VISIBLE);
            shadow.setScaleY(-1);
        }
    }

    public void setSubmitTitle(String title) {
        updateTitle(title);
    }

    private final View.OnClickListener leftSideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sheet is dismissed before the listener runs, so the listener already sees it
            // closed.
            dismiss();
            submitListener.onLeftSideSelected();
        }
    };

    private final View.OnClickListener rightSideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            submitListener.onRightSideSelected();
        }
    };

    private final OnCancelListener cancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling only dismisses; neither listener method is called.
            dismiss();
        }
    };

    /**
     * Looks the title view up on each call, so contentView must already be inflated. The
     * constructor calls this only after inflation.
     */
    private void updateTitle(String title) {
        ((TextView) contentView.findViewById(ViewIds.title)).setText(title);
    }
}
