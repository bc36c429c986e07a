/*
 * Exercises two stores. PreferencesWrapper writes typed values to a named SharedPreferences file,
 * or to a default file when no name is given. KeyValueStorage either works on a named file or
 * holds entries in memory and turns them into escaped text and back. Most checks write through one
 * instance and read through a second instance or the raw SharedPreferences. That shows values land
 * in the shared file and not in per-instance state.
 */
package atws.shared.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** What the settings write lands in the named preferences file and is read back later. */
    @Test
    public void settingsAreWrittenToSharedPreferencesAndReadBack() {
        PreferencesWrapper settings = new PreferencesWrapper("atws.app.persistance.storage.bob", context);
        // The check relies on the named file having no entries at the start of the test.
        assertTrue(settings.isEmpty());
        settings.putString("permission_timestamp", "20240102");
        settings.putBoolean("has_imported", true);
        settings.putInt("quote_page_index", 3);
        settings.putLong("last_login", 1234567890123L);

        // Reading through the platform API with the same name and MODE_PRIVATE shows the wrapper
        // uses exactly that file name.
        assertEquals("20240102", context.getSharedPreferences("atws.app.persistance.storage.bob", Context.MODE_PRIVATE)
                .getString("permission_timestamp", null));
        // A second wrapper on the same name gets back each value with its type, so nothing is held
        // only in the first instance.
        PreferencesWrapper again = new PreferencesWrapper("atws.app.persistance.storage.bob", context);
        assertTrue(again.getBoolean("has_imported"));
        assertEquals(3, again.getIntOrZero("quote_page_index"));
        assertEquals(1234567890123L, again.getLongOrZero("last_login"));

        // another user's file and the default file stay apart
        assertNull(new PreferencesWrapper("atws.app.persistance.storage.ann", context).getStringOrNull("permission_timestamp"));
        // The constructor without a name uses a default file, which must not see the named file's
        // entries.
        assertNull(new PreferencesWrapper(context).getStringOrNull("permission_timestamp"));

        // The key is removed through one instance and checked through the other, which works
        // because both use the same file.
        again.remove("permission_timestamp");
        assertFalse(settings.contains("permission_timestamp"));
    }

    /** Moving the shared keys out of a user's file copies those keys only, with their types. */
    @Test
    public void copyTakesOnlyTheNamedKeysWithTheirTypes() {
        PreferencesWrapper user = new PreferencesWrapper("copy.user", context);
        user.putBoolean("TIME_ZONE_SET", true);
        user.putFloat("FONT_SCALE", 1.25f);
        user.putString("WATCHLIST", "page1");
        PreferencesWrapper shared = new PreferencesWrapper("copy.shared", context);

        // ABSENT is in the set but missing from the source, and it must not show up in the target.
        // WATCHLIST is in the source but not in the set, so it stays behind.
        shared.copyPreferences(user, new HashSet<>(Arrays.asList("TIME_ZONE_SET", "FONT_SCALE", "ABSENT")));

        assertTrue(shared.getBoolean("TIME_ZONE_SET"));
        // A delta of 0 requires the exact float, which shows it was copied as a float and not
        // converted.
        assertEquals(1.25f, shared.getFloatWithDefault("FONT_SCALE", 0f), 0f);
        assertFalse(shared.contains("WATCHLIST"));
        assertFalse(shared.contains("ABSENT"));
    }

    @Test
    public void userStorageWrittenThroughPreferencesIsSeenByANewInstance() {
        KeyValueStorage first = new KeyValueStorage("kv.user", context);
        first.putString("layout", "compact");
        first.putInt("columns", 7);
        first.putBoolean("dark", true);

        KeyValueStorage second = new KeyValueStorage("kv.user", context);
        assertEquals("compact", second.getStringOrNull("layout"));
        assertEquals(7, second.getIntWithDefault("columns", 0));
        assertTrue(second.getBooleanWithDefault("dark", false));
        second.remove("layout");
        // The removal made through the second instance is seen by the first, which then falls back
        // to the given default.
        assertEquals("none", first.getStringWithDefault("layout", "none"));
    }

    /** The text form escapes its separators and reads back into the same entries. */
    @Test
    public void inMemoryValuesTravelAsEscapedTextAndBack() {
        KeyValueStorage out = new KeyValueStorage();
        // The key holds '=' and the value ';', the same characters that separate entries in the
        // text form, and the next value holds a backslash; all must come back unchanged.
        out.putString("a=b", "x;y");
        out.putString("path", "c:\\dir");
        out.putInt("n", 5);
        String text = out.serialize();

        KeyValueStorage in = new KeyValueStorage();
        in.put(text);
        Map<String, String> read = in.copyToMap();
        // The maps being equal means the parse added no entries and dropped none.
        assertEquals(out.copyToMap(), read);
        assertEquals("x;y", in.getStringOrNull("a=b"));
        assertEquals("c:\\dir", in.getStringOrNull("path"));
        assertEquals(5, in.getIntWithDefault("n", 0));
    }

    @Test
    public void badOrMissingTextLeavesDefaults() {
        KeyValueStorage storage = new KeyValueStorage();
        // "many" is stored but can't be read as an int, so the default 9 comes back. "flag=true"
        // reads as true. "orphan" has no '=' and is not stored.
        storage.put("count=many;flag=true;orphan");
        assertEquals(9, storage.getIntWithDefault("count", 9));
        assertTrue(storage.getBooleanWithDefault("flag", false));
        assertFalse(storage.contains("orphan"));

        // Null and empty text add nothing and keep what is there, so the map still holds count and
        // flag: 2 entries.
        storage.put(null);
        storage.put("");
        assertEquals(2, storage.copyToMap().size());

        // Putting a null value removes the key instead of storing null.
        storage.putString("flag", null);
        assertFalse(storage.contains("flag"));
    }
}
