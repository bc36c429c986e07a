package atws.shared.activity.base;

/**
 * Moves a production user's settings and watchlists over to the paper account on its first login;
 * the migration runs from the constructor and calls onDone when it completes.
 */
public class PaperSettingsMigration extends ConfigMigrationState {

    public PaperSettingsMigration(Runnable onDone) {
        super(onDone);
    }
}
