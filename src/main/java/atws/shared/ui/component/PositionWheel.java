/*
 * Extends the price wheel editor with a position panel. Position text goes through the adapter
 * built in createCell to a Handler-backed view. That view shows the panel only for a non-empty,
 * non-zero value, and a tap on the panel submits the position's digits as the editor text.
 * setPosition may come before or after createCell, because the text is kept in positionText and
 * replayed when the adapter is created.
 */
package atws.shared.ui.component;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;

public class PositionWheel extends PriceWheelEditor {
    /**
     * Last value passed to setPosition, kept so an adapter built later by createCell can still
     * receive it.
     */
    private String positionText;
    private final View positionHolder;
    private PositionView positionView;
    private PositionAdapter positionAdapter;


    /**
     * Before createCell has run, only the stored copy changes; after it, the value is also
     * forwarded to the panel.
     */
    public void setPosition(String pos) {
        positionText = pos;
        if (positionAdapter != null) {
            positionAdapter.updatePosition(positionText);
        }
    }

    /**
     * Constructs PositionWheel using the provided view group as base.
     *
     * @param wheelHolder base view container, must contain the position holder view
     */
    public PositionWheel(ViewGroup wheelHolder) {
        super(wheelHolder);
        positionHolder = wheelHolder.findViewById(AppResources.ViewIds.position_holder);
        positionHolder.setVisibility(View.GONE);
        // positionView is assigned only after super returns, and PositionAdapter.updatePosition
        // skips the view while it is still null.
        positionView = new PositionView(positionHolder);
    }

    @Override
    protected WheelView createCell(View.OnClickListener onClickListener, String defaultValueText) {
        // Replays the stored position so a rebuilt wheel shows it at once.
        positionAdapter = new PositionAdapter(getRootView(), onClickListener, defaultValueText);
        if (positionAdapter != null) {
            positionAdapter.updatePosition(positionText);
        }
        return positionAdapter;
    }

    /**
     * Handler created on the constructing thread; updates reach the views through a posted
     * Runnable rather than directly from the caller.
     */
    private class PositionView extends Handler {

        private final Runnable updateRunnable;
        private final View containerView;
        private String positionValue;
        private final TextView positionTextView;

        /**
         * CTOR. Also sets the click listener of the container.
         */
        private PositionView(View container) {

            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    // Empty text or exactly "0" hides the panel; any other value, e.g. "-5", is
                    // written and the panel is made visible. Visibility is set only when it
                    // differs.
                    if (LogUtils.isEmpty(positionValue) || "0".equals(positionValue)) {
                        if (containerView.getVisibility() != View.GONE) {
                            containerView.setVisibility(View.GONE);
                        }
                    } else {
                        positionTextView.setText(positionValue);
                        if (containerView.getVisibility() != View.VISIBLE) {
                            containerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            positionTextView = (TextView) container.findViewById(AppResources.ViewIds.position);
            containerView = container;
            positionTextView.setText("");
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String position = positionValue;
                    if (LogUtils.isNotEmpty(position)) {
                        try {
                            // Every non-digit is stripped, so "-1,200" becomes "1200" and the sign
                            // is lost before submission. Text with no digits, or too many for an
                            // int, throws and is only logged.
                            position = String.valueOf(Math.abs(Integer.valueOf(position.replaceAll("[^\\d]", ""))));
                            onTextSubmitted(position);
                        } catch (Exception e) {
                            LogUtils.logError(String.format("Unexpected position=%s format", position), e);
                        }
                    }
                }
            });
        }

        private void showPosition(String str) {
            positionValue = str;
            // The runnable reads positionValue when it runs, so several quick calls show only the
            // last value.
            post(updateRunnable);
        }

    }


    /**
     * Drop-down wheel cell that also forwards position updates to the outer PositionView.
     */
    private final class PositionAdapter extends DropDownWheelView {
        private PositionAdapter(ViewGroup rootView, View.OnClickListener onClickListener, String str) {
            super(rootView, onClickListener, str);
        }

        public void updatePosition(String position) {
            if (positionView != null) {
                positionView.showPosition(position);
            }
        }
    }


}
