package users;

/**
 * The company whose brand the app shows, as the server named it at login. Null until a login
 * names one.
 */
public final class CompanyBranding {
    private static volatile String companyName;

    private CompanyBranding() {
    }

    public static void apply(String name) {
        companyName = name;
    }

    public static String companyName() {
        return companyName;
    }
}
