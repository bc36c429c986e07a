/*
 * Activity that reports whether it is configured and exposes its dialog controller.
 */
package atws.activity.base;

public interface ConfigurableActivity
{
    boolean isConfigured();

    ActivityDialogController getConfig();
}
