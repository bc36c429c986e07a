/*
 * Base for controls that open a dialog from an anchor view that a host supplies. A tap on the
 * anchor, or on any view passed to setClickTarget, opens a dialog through the subclass's
 * showDropDown unless one is already tracked. The subclass hands the built dialog to showDialog,
 * which records it, marks the host's selectable view selected and installs a dismiss listener. On
 * dismiss the control forgets the dialog, deselects the view and tells the host, so the next tap
 * can open a new one. Item clicks dismiss first and then pass the index to onItemSelected.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.Refreshable;
import atws.shared.util.TouchDelegateGroup;

public abstract class DialogAnchoredControl {
    private final DialogAnchorHost host;
    private TouchDelegateGroup touchDelegate = null;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAnchorClicked(v);
        }
    };
    private Dialog dialog;
    protected final DialogInterface.OnClickListener itemClickListener;

    public interface DialogAnchorHost {
        Activity getActivity();

        void onDialogShown(Dialog dlg);

        ViewGroup getParentView();

        boolean isAttached();

        View getAnchor();

        View getSelectableView();

        void onDialogDismissed();

        Rect getAnchorRect();
    }

    public DialogAnchoredControl(DialogAnchorHost host) {
        // The host must be stored before attachClickListener runs, because that method reads the
        // anchor from it.
        this.host = host;
        attachClickListener();
        itemClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogAnchoredControl.this.dismiss();
                onItemSelected(which);
            }
        };
    }

    public Dialog getDialog() {
        return dialog;
    }

    protected View getAnchorView() {
        return host.getAnchor();
    }

    protected void attachClickListener() {
        if (getAnchorView() != null) getAnchorView().setOnClickListener(clickListener);
    }

    protected abstract void onItemSelected(int which);

    public void dismiss() {
        if (dialog != null) {
            // Dismissing runs the listener installed by showDialog, which deselects the view and
            // notifies the host.
            dialog.dismiss();
            dialog = null;
        }
        dialog = null;
    }

    protected void setClickTarget(View v) {
        v.setOnClickListener(clickListener);
    }

    protected void setValueMode(boolean valueMode) {
        // In value mode the anchor loses its click listener, so taps no longer open the dialog.
        if (getAnchorView() != null) getAnchorView().setOnClickListener(valueMode ? null : clickListener);
    }

    protected abstract void showDropDown(Activity parent, View view);

    public TouchDelegateGroup createTouchDelegate() {
        TouchDelegateGroup group = null;

        View anchor = getAnchorView();
        // A touch group is built only when there is an anchor and the host is attached or its
        // selectable view is visible; otherwise null is returned.
        if (anchor != null && (host.isAttached() || host.getSelectableView().getVisibility() == View.VISIBLE)) {
            View parentView = anchor != null ? (View) anchor.getParent() : null;

            // One group is created per control and installed on the anchor's parent. Later calls
            // clear that group and re-add the current rect instead of installing another.
            if (touchDelegate != null) {
                touchDelegate.clearDelegates();
            } else if (parentView != null) {
                touchDelegate = new TouchDelegateGroup(parentView);
                parentView.setTouchDelegate(touchDelegate);
            }

            Rect anchorRect = host.getAnchorRect();
            if (anchorRect != null && touchDelegate != null) {
                touchDelegate.addDelegate(anchor, anchorRect);
            }

            group = touchDelegate;
        }

        return group;
    }

    protected void onAnchorClicked(View v) {
        // While a dialog is tracked, repeated taps do not open a second one.
        if (dialog == null) {
            showDropDown(host.getActivity(), v);
        }
    }

    public void showDialog(Dialog dlg) {
        this.dialog = dlg;
        // This replaces any dismiss listener already set on the dialog.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dialogs that are Refreshable refresh themselves when dismissed.
                if (dialog instanceof Refreshable) {
                    ((Refreshable) dialog).onRefresh();
                }

                DialogAnchoredControl.this.dialog = null;
                // Reset the selected state when the dialog is dismissed.
                host.getSelectableView().setSelected(false);
                host.onDialogDismissed();
            }
        });
        host.getSelectableView().setSelected(true);
        host.onDialogShown(dialog);
    }
}
