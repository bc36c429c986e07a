/*
 * Binds the exercise model and the activity's subscription key to the shared portfolio fragment
 * logic, and tags its log output "OptionExercise".
 */
package atws.activity.exercise;

import atws.activity.portfolio.BasePortfolioFragment;
import atws.shared.activity.base.BaseSubscription;

class OptionExerciseLoader extends BasePortfolioFragment<OptionExerciseListActivity, OptionExerciseModel> {

    @Override
    protected String getLogTag() {
        return "OptionExercise";
    }

    OptionExerciseLoader(OptionExerciseModel rows, BaseSubscription.SubscriptionKey activityState) {
        super(rows, activityState);
    }
}
