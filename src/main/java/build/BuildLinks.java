package build;

/**
 * Web pages the build links to from the welcome screen.
 */
public final class BuildLinks
{
    public static final String SIGN_UP_URL = "https://www.broker.example/account/signup";
    public static final String ABOUT_IB_URL = "https://www.broker.example/about";

    private BuildLinks()
    {
    }
}
