package atws.activity.base;

/**
 * Represents a current fragment mode (single vs multi)
 */
public enum FragmentMode
{
    SINGLE_FRAGMENT, MULTI_FRAGMENT
    {
        @Override
        public boolean isMultiFragment()
        {
            return true;
        }
    };

    /**
     * Mode is process-wide and static, so it is shared by all activities and is reset to single
     * when the process restarts.
     */
    private static FragmentMode currentMode = SINGLE_FRAGMENT;

    /**
     * @return - true - current mode is multi, false - single
     */
    public static boolean isMultiFragmentActive()
    {
        return currentMode.isMultiFragment();
    }

    public static boolean isSingleFragmentMode()
    {
        return !currentMode.isMultiFragment();
    }

    public static FragmentMode getMode()
    {
        return currentMode;
    }

    /**
     * toggles between modes.
     */
    public static void toggleMode()
    {
        // Switches between the two values, for example single becomes multi.
        currentMode = currentMode.isMultiFragment() ? SINGLE_FRAGMENT : MULTI_FRAGMENT;
    }

    public boolean isMultiFragment()
    {
        return false;
    }
}
