package atws.shared.activity.base;

/**
 * A host that leaves by closing itself instead of finishing, when finish-on-close is off.
 */
public interface ClosableActivity {

    void close();
}
