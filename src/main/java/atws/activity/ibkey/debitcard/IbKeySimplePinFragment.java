/*
 * PIN entry fragment whose header text and action button label come from string resource ids
 * stored in its arguments. createArguments adds these ids to the base PIN arguments, and initViews
 * applies them to the disable-card PIN layout.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

/**
 * PIN entry screen at IbKey with a configurable title and action button.
 */
public class IbKeySimplePinFragment extends IbKeyBasePinFragment<IbKeyBasePinFragment.PinCallback> {


    /**
     * A zero id is left out of the bundle. Reading an absent key with getInt yields 0, so an
     * omitted id and 0 read the same later.
     */
    public static Bundle createArguments(int successTitleId, int titleId, int actionId) {
        Bundle result = createBaseArguments(successTitleId);
        if (titleId != 0) {
            result.putInt("IbKeySimplePinFragment.title", titleId);
        }
        if (actionId != 0) {
            result.putInt("IbKeySimplePinFragment.action", actionId);
        }
        return result;
    }

    /**
     * Creates new {@link IbKeySimplePinFragment} fragment instance.
     *
     * @param titleId  id of the fragment header.
     * @param actionId id of the action button.
     */
    public static IbKeySimplePinFragment newInstance(int titleId, int actionId) {
        // Passes 0 as the success title id, so only the base default applies there.
        return IbKeySimplePinFragment.newInstanceWithTitleAndAction(0, titleId, actionId);
    }

    public static IbKeySimplePinFragment newInstanceWithTitleAndAction(int successTitleId, int titleId, int actionId) {
        IbKeySimplePinFragment fragment = new IbKeySimplePinFragment();
        fragment.setArguments(createArguments(successTitleId, titleId, actionId));
        return fragment;
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.ibkey_card_disable_pin_fragment;
    }

    @Override
    protected int getButtonId() {
        return R.id.disable_btn;
    }

    /**
     * Reads the ids stored by createArguments. The title string is filled with "${keyApp}" as its
     * argument, and the action button label is set straight from its resource id.
     */
    @Override
    protected void initViews(View layout) {
        ((TextView) layout.findViewById(R.id.title)).setText(ResourceLookup.getStringWithArg(getArguments().getInt("IbKeySimplePinFragment.title"), "${keyApp}"));
        actionButton.setText(getArguments().getInt("IbKeySimplePinFragment.action"));
    }
}
