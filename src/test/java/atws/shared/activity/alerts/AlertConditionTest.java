/*
 * Builds alert conditions and alerts through two helpers and covers three behaviours.
 * SavedConditions comes back unchanged after a write and read through a Parcel.
 * ConditionUtils.areConditionsEqual ignores condition order and logic binding but not time in
 * force or a condition's value. isValidEmail accepts a full address and rejects malformed, empty
 * and null input.
 */
package atws.shared.activity.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alerts.AlertInfo;
import alerts.AlertInfo.AlertCondition;
import alerts.MtaReportType;

import android.os.Parcel;

import app.ObjectVector;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An alert's conditions as the editor builds them, saved with the screen and compared. */
@RunWith(RobolectricTestRunner.class)
public class AlertConditionTest {

    /**
     * Sets every field the tests compare, with the trigger method fixed at 0, so two conditions
     * built from the same arguments differ only where a test changes an argument.
     */
    private static AlertCondition condition(int type, String conidEx, String operator, String value, String bind) {
        AlertCondition c = new AlertCondition();
        c.setType(type);
        c.setConidEx(conidEx);
        c.setOperator(operator);
        c.setTriggerMethod(0);
        c.setValue(value);
        c.setLogicBind(bind);
        return c;
    }

    /**
     * Wraps the conditions, in the order given, in an ObjectVector on a new alert with the given
     * time in force.
     */
    private static AlertInfo alert(String tif, AlertCondition... conditions) {
        AlertInfo alert = new AlertInfo();
        alert.setTimeInForce(tif);
        ObjectVector list = new ObjectVector();
        list.addAll(Arrays.asList(conditions));
        alert.setConditions(list);
        return alert;
    }

    /** The saved screen state gives back the same alert, conditions included. */
    @Test
    public void savedConditionsComeBackFromTheParcel() {
        AlertCondition price = condition(MtaReportType.ACCOUNT_PNL.getId(), "8314@SMART", ">=", "150.25", "a");
        price.setContractDescription("IBM");
        AlertCondition time = condition(MtaReportType.MARGIN.getId(), null, ">=", "20250117-15:30:00", "n");
        time.setTimeZone("US/Eastern");
        ArrayList<OrderRuleParcel> rules = new ArrayList<>();
        rules.add(new OrderRuleParcel(price));
        rules.add(new OrderRuleParcel(time));
        // The assertions below map the arguments: name, label, rules, enabled set to true, note,
        // and saved set to false.
        SavedConditions saved = new SavedConditions("IBM above 150", "IBM", rules, true, "take profit", false);

        // After writing, the parcel's position is at the end of the data, so it is reset to 0
        // before reading. The parcel is recycled only after the copy has been read from it.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SavedConditions restored = SavedConditions.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("IBM above 150", restored.getName());
        assertEquals("IBM", restored.getLabel());
        assertTrue(restored.isEnabled());
        assertEquals("take profit", restored.getNote());
        assertFalse(restored.isSaved());
        assertEquals(2, restored.getConditions().size());
        AlertCondition first = restored.getConditions().get(0).getRule();
        // Besides equals, the logic binding and contract description are checked on their own, so
        // each of those fields is shown to come back from the parcel.
        assertEquals(price, first);
        assertEquals("a", first.getLogicBind());
        assertEquals("IBM", first.getContractDescription());
        // the time condition keeps its time zone, which the server message carries
        assertEquals("US/Eastern", restored.getConditions().get(1).getRule().getTimeZone());
        assertEquals(time, restored.getConditions().get(1).getRule());
    }

    /** An edited alert is unchanged when it holds the same conditions, in any order and binding. */
    @Test
    public void alertsWithTheSameConditionsInAnyOrderAreEqual() {
        AlertCondition price = condition(MtaReportType.ACCOUNT_PNL.getId(), "8314@SMART", ">=", "150", "a");
        AlertCondition time = condition(MtaReportType.MARGIN.getId(), null, ">=", "20250117-15:30:00", "n");
        // rebound matches price except for binding o instead of a, so the first check shows that
        // both order and binding are ignored.
        AlertCondition rebound = condition(MtaReportType.ACCOUNT_PNL.getId(), "8314@SMART", ">=", "150", "o");

        assertTrue(ConditionUtils.areConditionsEqual(alert("GTC", price, time), alert("GTC", time, rebound)));
        // The same two conditions under different times in force are not equal.
        assertFalse(ConditionUtils.areConditionsEqual(alert("GTC", price, time), alert("DAY", price, time)));
        AlertCondition otherValue = condition(MtaReportType.ACCOUNT_PNL.getId(), "8314@SMART", ">=", "151", "a");
        // Changing one condition's value from 150 to 151 alone makes the alerts unequal.
        assertFalse(ConditionUtils.areConditionsEqual(alert("GTC", price, time), alert("GTC", otherValue, time)));
    }

    @Test
    public void notificationEmailMustBeAnAddress() {
        // The accepted address has dots in the local part and a multi-level domain. The rejected
        // inputs are one without an at sign, one whose host has no dot, an empty string and null.
        assertTrue(ConditionUtils.isValidEmail("trader.one@example.co.uk"));
        assertFalse(ConditionUtils.isValidEmail("trader.example.com"));
        assertFalse(ConditionUtils.isValidEmail("trader@localhost"));
        assertFalse(ConditionUtils.isValidEmail(""));
        assertFalse(ConditionUtils.isValidEmail(null));
    }
}
