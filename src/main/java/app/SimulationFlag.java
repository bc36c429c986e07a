/*
 * A three-state simulation switch: value null means no simulation, TRUE means on and FALSE means
 * off. Each read goes through initialize, which at most once fills a null value from
 * computeInitialState and logs the result; the subclasses choose that start state from
 * DeviceIdentity or a constant. cycle steps null, ON, OFF, then null again, while invert swaps ON
 * and OFF; both log the new state through a ThrottledLogger labelled with the flag's name.
 */
package app;

public class SimulationFlag {

    private boolean initialized;
    private final String name;
    private final ThrottledLogger log;
    private volatile Boolean value;

    private static boolean logTransitions = true;

    /**
     * The base version keeps whatever value the constructor set, so after the one-argument
     * constructor it stays null.
     */
    protected Boolean computeInitialState() {
        return value;
    }

    public SimulationFlag(String name) {
    this.name = name;
    log = new ThrottledLogger("Simulation " + name + ":");
}

    public SimulationFlag(String name, Boolean value) {
        this.name = name;
        log = new ThrottledLogger("Simulation " + name + ":");
        this.value = value;
    }

public boolean isEnabled(boolean defaultValue) {
    initialize();
    // defaultValue is used only while the state is still null after initialization.
    return value != null ? value.booleanValue() : defaultValue;
}

    public boolean isActive() {
        initialize();
        return isSet();
    }

public void initialize() {
        // A value given to the constructor skips both the computation and the log, and initialized
        // stops a null result from being computed again.
        if (value == null && !initialized) {
            initialized = true;
            value = computeInitialState();
            log.logInfoFlag("initial " + describeState(), logTransitions);
        }
    }

    public boolean isSet() {
        return value == null ? false : value;
    }

    public Boolean cycle() {
    // null becomes TRUE, TRUE becomes FALSE and FALSE becomes null; initialize is not called
    // first.
    value = value == null ? Boolean.TRUE : value ? Boolean.FALSE : null;
    log.logInfoFlag(describeState(), logTransitions);
    return value;
}

public Boolean invert() {
    // A null state stays null; only ON and OFF swap.
    value = value == null ? null : !value;
    log.logInfoFlag(describeState(), logTransitions);
    return value;
}

private String describeState() {
    return value == null ? "NO SIMULATION" : value ? "ON" : "OFF";
}

    @Override
    public String toString() {
        return name + " " + describeState();
    }

    public static boolean isSimulationOn() {
        return isGlobalSimulationOn();
    }

    public static boolean isGlobalSimulationOn() {
        DeviceIdentity ident = DeviceIdentity.getInstance();
        // True only when getInstance returns an identity and its isRooted returns true.
        return ident != null && ident.isRooted();
    }

    private static boolean isKernelOn() {
        DeviceIdentity ident = DeviceIdentity.getInstance();
        return ident != null && ident.isSimulator();
    }

    public static class ValuedFlag extends SimulationFlag {

        /**
         * A number carried beside the on/off state that does not affect it; toString appends it.
         */
        private long value2;

        public long getValue() {
            return value2;
        }

        public void setValue(long value) {
            this.value2 = value;
        }

        public ValuedFlag(String name, Boolean value, long value2) {
            super(name, value);
            this.value2 = value2;
        }

        @Override
        public String toString() {
            return super.toString() + ";value=" + value2;
        }
    }

    public static class ConditionalFlag extends SimulationFlag {
        public ConditionalFlag(String name) {
            super(name);
        }

        @Override
        protected Boolean computeInitialState() {
            // While simulation is on, this returns null, so isEnabled falls back to its default;
            // otherwise the flag starts OFF.
            return isSimulationOn() ? null : Boolean.FALSE;
        }
    }

    public static class GlobalFlag extends SimulationFlag {
        public GlobalFlag(String name) {
            super(name);
        }

        @Override
        protected Boolean computeInitialState() {
            // The boolean is autoboxed, so this flag always starts ON or OFF, never null.
            return isGlobalSimulationOn();
        }
    }

    public static class KernelFlag extends SimulationFlag {
        public KernelFlag(String name) {
            super(name);
        }

        @Override
        protected Boolean computeInitialState() {
            return isKernelOn();
        }
    }

    public static class AlwaysOffFlag extends SimulationFlag {
        public AlwaysOffFlag(String name) {
            super(name);
        }

        @Override
        protected Boolean computeInitialState() {
            return Boolean.FALSE;
        }
    }

    public static class UnsetFlag extends SimulationFlag {
        public UnsetFlag(String name) {
            super(name);
        }

        @Override
        protected Boolean computeInitialState() {
            return null;
        }
    }
}
