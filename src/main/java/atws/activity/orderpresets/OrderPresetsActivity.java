/*
 * Base activity tagged with DialogMarker whose guarded create hook is empty, so it builds no
 * content.
 */
package atws.activity.orderpresets;

import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.shared.activity.orderentry.DialogMarker;

public class OrderPresetsActivity extends BaseActivity implements DialogMarker {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }
}
