package app.allocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import java.util.Arrays;
import java.util.List;

import messages.FixFieldMap;
import messages.MessageProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class AllocationTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private static final String SOH = "\u0001";

    @Test
    public void allocationReplyGivesAccountsWithPendingAndEnabledStates() {
        AllocationDataHolder holder = new AllocationDataHolder(new MessageProxy(
                "35=b" + SOH + "7005=U1;U2/M1" + SOH + "8092=U2/M1" + SOH + "7606=3\u001e2" + SOH));
        List<Account> accounts = holder.getDetails().get(0).getAccounts();
        assertEquals(2, accounts.size());
        assertEquals("U1", holder.getDefaultAccount().getAlias());
        Account sub = accounts.get(1);
        assertEquals("U2", sub.getAlias());
        assertEquals("M1", sub.getGroup());
        assertTrue(sub.isPending());
        assertFalse(accounts.get(0).isPending());
        assertTrue(accounts.get(0).isEnabled() && accounts.get(0).getAllocation().isPercentage());
        assertFalse(sub.isEnabled());
    }

    @Test
    public void propertiesAndMethodsApplyByPositionAndMismatchChangesNothing() {
        List<Account> accounts = Arrays.asList(new Account("U1", "1"), new Account("U2", "2"));
        AllocationProperties.applyProperties(accounts, "1\u001e1", "E;P");
        assertSame(AllocationMethod.EqualQuantity, accounts.get(0).getAllocation().getMethod());
        assertSame(AllocationMethod.PctChange, accounts.get(1).getAllocation().getMethod());

        List<Account> fresh = Arrays.asList(new Account("U1", "1"), new Account("U2", "2"));
        AllocationProperties.applyProperties(fresh, "1", null);
        AllocationProperties.applyProperties(fresh, "1\u001e1", "E");
        assertEquals(null, fresh.get(0).getAllocation());
        assertEquals(null, AllocationMethod.fromCode('Z'));
        assertFalse(AllocationMethod.enabledValues().contains(AllocationMethod.INVALID));
    }

    @Test
    public void allocationRequestCarriesTheAccount() {
        FixFieldMap sent = FixFieldMap.fromString(AllocationRequestMessage.create("U7").getText());
        assertEquals("b", sent.getFieldValue(35));
        assertEquals("U7", sent.getFieldValue(1));
        assertTrue(sent.containsField(320));
    }

    /** A null allocId on the receiving side skips the allocId check; the other way it counts. */
    @Test
    public void accountWithoutAllocIdMatchesAnyAllocId() {
        Account plain = new Account("U1", null);
        Account withId = new Account("U1", "A1");
        assertTrue(plain.equals(withId));
        assertFalse(withId.equals(plain));
    }
}
