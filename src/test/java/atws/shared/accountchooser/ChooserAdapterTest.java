package atws.shared.accountchooser;

import static org.junit.Assert.assertEquals;

import app.allocation.Account;
import app.allocation.AllocationDetailsHolder;
import app.allocation.AllocationDetailsHolder.AllocationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account chooser opens all its groups when their accounts fit on the screen, else the selected account's group. */
@RunWith(RobolectricTestRunner.class)
public class ChooserAdapterTest {

    @Test
    public void allGroupsOpenOnlyWhenTheirAccountsFit() {
        // three groups of four accounts: 3 rows closed, 15 open; the screen holds 27 rows
        ChooserAdapter fits = adapter(4);
        fits.expandGroupWithSelected(27);
        assertEquals(15, fits.getItemCount());
        // three groups of twenty: 63 rows open do not fit, the selected account's group alone opens
        ChooserAdapter tooMany = adapter(20);
        tooMany.expandGroupWithSelected(27);
        assertEquals(23, tooMany.getItemCount());
    }

    /** Three groups of accounts; the first account is the selected one. */
    private static ChooserAdapter adapter(int accountsEach) {
        List<ChooserRow> rows = new ArrayList<>();
        Account selected = null;
        for (int g = 0; g < 3; g++) {
            List<Account> accounts = new ArrayList<>();
            for (int a = 0; a < accountsEach; a++) {
                accounts.add(new Account("U" + g + "0" + a, "U" + g + "0" + a));
            }
            selected = selected != null ? selected : accounts.get(0);
            rows.add(new ChooserRow(AllocationDetailsHolder.create(accounts, AllocationType.GROUP), DisplayMode.PRIMARY_CHOOSER,
                    Collections.<String>emptyList()));
        }
        return new ChooserAdapter(RuntimeEnvironment.getApplication(), rows, selected, null, Collections.<String>emptyList());
    }
}
