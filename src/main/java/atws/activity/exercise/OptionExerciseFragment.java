/*
 * Supplies the web subscription for the exercise page. It reuses the model registered under
 * OptionExerciseKey when one exists, and otherwise creates a new OptionExerciseWebActivity. In
 * both cases it sets the contract from the "atws.activity.conidExchange" argument.
 */
package atws.activity.exercise;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;

public class OptionExerciseFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected WebDrivenSubscription createSubscription(Bundle args) {
        WebDrivenSubscription model = (WebDrivenSubscription) lookupModel(AppRegistry.OptionExerciseKey);
        // A registered model of another subclass would throw ClassCastException here.
        OptionExerciseWebActivity exerciseModel = (model != null) ? (OptionExerciseWebActivity) model : new OptionExerciseWebActivity(AppRegistry.OptionExerciseKey);
        Bundle intent = getArguments();
        // A missing key gives a null contract id, which is still passed to setContract.
        String conId = intent.getString("atws.activity.conidExchange");
        exerciseModel.setContract(conId);
        return exerciseModel; 
    }

}
