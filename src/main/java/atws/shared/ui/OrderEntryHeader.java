/*
 * Adds a leg-count badge to the expandable header. The badge layout is inflated from a view stub
 * during the base constructor's onInflate hook, before the base class looks up its own views.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import atws.shared.R;

public class OrderEntryHeader extends ExpandableHeader {

    /**
     * Assigned from onInflate while the base constructor runs, so it must keep no initializer: an
     * initializer would run afterwards and reset it to null.
     */
    private TextView legsSumView;

    public OrderEntryHeader(View rootView,
                            int contentId,
                            int focusViewId,
                            String headerLabel,
                            boolean expanded) {
        super(rootView, contentId, focusViewId, headerLabel, expanded);
    }

    @Override
    protected void onInflate() {
        ViewStub stub = getRootView().findViewById(R.id.order_entry_header_stub);
        // Without the stub the header has no badge, and the leg-count methods do nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.oe_expandable_header);
            View inflated = stub.inflate();
            this.legsSumView = inflated.findViewById(R.id.legs_sum);
        }
    }

    public void setLegsSum(int legsCount) {
        if (legsSumView != null) {
            legsSumView.setVisibility(View.VISIBLE);
            legsSumView.setText(Integer.toString(legsCount));
        }
    }

    protected void hideLegsSum() {
        if (legsSumView != null) {
            legsSumView.setVisibility(View.GONE);
        }
    }
}
