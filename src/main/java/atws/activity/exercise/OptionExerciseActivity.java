/*
 * A web-driven activity for exercising one option. It builds an OptionExerciseFragment that
 * receives the activity's intent extras as its arguments. It uses a title layout with a back
 * button, declares no navigation menu, and finishes when the nav-menu button is clicked.
 */
package atws.activity.exercise;

import android.os.Bundle;
import android.view.View;

import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;

public class OptionExerciseActivity<T extends WebDrivenSubscription<?>>
        extends WebDrivenActivity<T> {


    @Override
    protected void onCreateGuarded(Bundle state) {
        super.onCreateGuarded(state);
    }

    @Override
    public void onNavMenuClick(View view) {
        this.finish();
    }

    @Override protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected WebDrivenFragment createWebFragment() {
        WebDrivenFragment f = new OptionExerciseFragment<T>();
        // The extras carry the "atws.activity.conidExchange" value that the fragment reads to pick
        // the contract.
        f.setArguments(getIntent().getExtras());
        return f;
    }
    
    @Override
    protected boolean hasNavMenu() {
    	return false;
    }
    
}
