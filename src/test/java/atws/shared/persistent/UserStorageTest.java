/*
 * Checks per-user settings kept in a preferences file named per user, and the P&L info flag in
 * AppPreferences, across logins. Before and after each test the static state is reset: the user
 * storage, the persistent storage and the AppPreferences instance. Then PersistentStorageImpl is
 * initialized with the context before any login. login initializes the storage for a user and then
 * fetches the instance, as a real login would.
 */
package atws.shared.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logged-in user's settings, kept in a preferences file of that user, as the login sets them up. */
@RunWith(RobolectricTestRunner.class)
public class UserStorageTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without these resets, static state left by an earlier test would carry a user or flag
        // into this one.
        UserPersistentStorage.reset();
        PersistentStorageImpl.clear();
        AppPreferences.instance = null;
        PersistentStorageImpl.init(context);
    }

    @After
    public void tearDown() {
        UserPersistentStorage.reset();
        PersistentStorageImpl.clear();
        AppPreferences.instance = null;
    }

    private static UserPersistentStorage login(String user, Context context) throws Exception {
        UserPersistentStorage.init(user, context);
        return UserPersistentStorage.requireInstance();
    }

    @Test
    public void eachUsersSettingsAreWrittenAndReadBackAtTheNextLogin() throws Exception {
        UserPersistentStorage bob = login("bob", context);
        bob.setOptionPermission(false);
        bob.setPermissionTimestamp("20250117-10:00:00");
        bob.markImported();
        // prefixedName gives the file name, so reading it directly proves the timestamp was
        // written to bob's own file.
        assertEquals("20250117-10:00:00", context.getSharedPreferences(UserPersistentStorage.prefixedName("bob"),
                Context.MODE_PRIVATE).getString("permission_timestamp", null));

        // A different user starts from defaults: option permission true, no timestamp, not
        // imported.
        UserPersistentStorage ann = login("ann", context);
        assertTrue(ann.hasOptionPermission());
        assertNull(ann.getPermissionTimestamp());
        assertFalse(ann.isImported());

        // Logging bob in again reads his file back, so all three values set before return.
        bob = login("bob", context);
        assertFalse(bob.hasOptionPermission());
        assertEquals("20250117-10:00:00", bob.getPermissionTimestamp());
        assertTrue(bob.isImported());
    }

    /** The P&L info is shown again once to each user, not at every login. */
    @Test
    public void pnlInfoIsResetOnlyAtAUsersFirstLogin() throws Exception {
        login("bob", context);
        // AppPreferences.instance is used directly, so the login is expected to have created it.
        AppPreferences.instance.setPnlInfoSeen(true);

        // The flag survives a repeat login of the same user.
        login("bob", context);
        assertTrue(AppPreferences.instance.isPnlInfoSeen());

        login("carl", context);
        // A user logging in for the first time gets the flag reset to false.
        assertFalse(AppPreferences.instance.isPnlInfoSeen());
    }
}
