package login;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The upgrade types a login reply can carry: "n" a notice shown at most daily, "f" a forced
 * upgrade, "sn" a silent notice that lets login go on.
 */
public final class UpgradeTypes {
    /**
     * The types whose upgrade url is kept for the user to open later.
     */
    public static final Set<String> URL_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("n", "f")));

    private UpgradeTypes() {
    }
}
