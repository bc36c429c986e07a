/*
 * Wraps the labeled view found by rootId, hands its value child to TextValueView, and sets the
 * label child from a string resource, or blank when the id is not positive.
 */
package atws.shared.activity.snapshot;

import android.view.View;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

public class LabeledValueView extends TextValueView {

    public LabeledValueView(View container, int rootId, int labelStringId) {
        super(container.findViewById(rootId), AppResources.ViewIds.value);

        TextView textView = ViewUtils.findTextView(getView(), AppResources.ViewIds.label);

        if (labelStringId > 0) {
            textView.setText(labelStringId);
        } else {
            textView.setText("");
        }
    }
}
