package app.handlers;

/**
 * A command registered under a name: the dispatcher keeps at most one request per name, so a
 * new request of a named command replaces the previous one. The name may be given by overriding
 * any one of these methods; each default hands on to the next.
 */
public interface NamedCapability {

    default String getName() {
        return getCapabilityName();
    }

    default String getCapabilityName() {
        return getLabel();
    }

    /**
     * No name by default: the command is then not tracked by name.
     */
    default String getLabel() {
        return null;
    }
}
