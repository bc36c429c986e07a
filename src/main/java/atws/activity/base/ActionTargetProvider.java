package atws.activity.base;

public interface ActionTargetProvider
{

    public ActionTarget getAction();

    /**
     * Only SEND_ACTION_TO_WEB_APP forwards actions to the web app; every other value returns
     * false.
     */
    public static enum ActionTarget
    {
        SEND_ACTION_TO_WEB_APP
        {
            public boolean sendsToWebApp()
            {
                return true;
            }
        },
        DON_NOT_SEND;

        public boolean sendsToWebApp()
        {
            return false;
        }

        /**
         * A target that sends actions to the web app handles them itself, Back included.
         */
        public boolean isActive()
        {
            return sendsToWebApp();
        }
    }
}
