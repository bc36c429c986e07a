/*
 * Shows a bottom sheet with two rows that each close one side of a combo position. Tapping the
 * calls row or the puts row asks the host activity, through CloseAllPositionsListener, to close
 * that side and then dismisses the sheet; the listener is picked up from the host when the view is
 * created.
 */
package atws.activity.contractdetails;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import atws.activity.closeallpositions.CloseAllPositionsListener;
import atws.app.R;

public class CloseSideBottomSheet extends BottomSheetDialogFragment {

    private CloseAllPositionsListener closeAllListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is only used if it implements the listener; otherwise closeAllListener stays
        // null and both rows ignore taps, leaving the sheet open.
        if (getActivity() instanceof CloseAllPositionsListener) {
            closeAllListener = (CloseAllPositionsListener) getActivity();
        }
        View contentView = inflater.inflate(R.layout.close_side_bottom_sheet, null);
        LinearLayout closeCallsLayout = (LinearLayout) contentView.findViewById(R.id.close_combo_calls_layout);
        closeCallsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeAllListener != null) {
                    // false selects calls and true puts; closeComboLegs passes the flag straight
                    // to closeSide.
                    closeComboLegs(false);
                    dismiss();
                }
            }
        });
        LinearLayout closePutsLayout = (LinearLayout) contentView.findViewById(R.id.close_combo_puts_layout);
        closePutsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeAllListener != null) {
                    closeComboLegs(true);
                    dismiss();
                }
            }
        });
        return contentView;
    }

    private void closeComboLegs(boolean puts) {
        closeAllListener.closeSide(puts);
    }
}
