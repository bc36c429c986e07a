/*
 * Carries one alert condition across a Parcel so it can travel in an intent or saved state.
 * writeToParcel and the private Parcel constructor must keep the same field order and types,
 * because the reader pulls values back positionally.
 */
package atws.shared.activity.alerts;

import alerts.AlertInfo.AlertCondition;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderRuleParcel implements Parcelable {

    public static final Parcelable.Creator<OrderRuleParcel> CREATOR = new Creator<OrderRuleParcel>() {
        @Override
        public OrderRuleParcel createFromParcel(Parcel in) {
            return new OrderRuleParcel(in);
        }

        @Override
        public OrderRuleParcel[] newArray(int size) {
            return new OrderRuleParcel[size];
        }
    };

    /**
     * Held as given by the public constructor; the Parcel constructor builds a fresh condition
     * instead.
     */
    private final AlertCondition rule;

    public AlertCondition getRule() {
        return rule;
    }

    /**
     * Reads in exactly the order writeToParcel writes: int type, four strings, int trigger method,
     * then three strings. Changing one side without the other shifts every later field.
     */
    private OrderRuleParcel(Parcel parcel) {
        rule = new AlertCondition();
        rule.setType(parcel.readInt());
        rule.setConidEx(parcel.readString());
        rule.setContractDescription(parcel.readString());
        rule.setOperator(parcel.readString());
        rule.setTriggerMethod(parcel.readInt());
        rule.setValue(parcel.readString());
        rule.setLogicBind(parcel.readString());
        rule.setTimeZone(parcel.readString());
    }

    public OrderRuleParcel(AlertCondition rule) {
        this.rule = rule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(rule.getType());
        out.writeString(rule.getConidEx());
        out.writeString(rule.getContractDescription());
        out.writeString(rule.getOperator());
        // A null trigger method cannot go through writeInt, so it is written as -1; after a round
        // trip the rebuilt condition holds -1 rather than null.
        out.writeInt(rule.getTriggerMethod() != null ? rule.getTriggerMethod() : -1);
        out.writeString(rule.getValue());
        out.writeString(rule.getLogicBind());
        out.writeString(rule.getTimeZone());
    }

}
