package app;

/**
 * <p>
 * Holds a single boolean flag.
 * </p>
 */
public class ToggleFlag {

  /**
   * Starts false; there is no synchronisation, so other threads may not see a change right away.
   */
  private boolean enabled = false;

  /**
   * Sets a flag.
   *
   * @param value the new content
   */
  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  /**
   * Gives access to the flag value.
   *
   * @return the flag
   */
  public boolean isEnabled() {
    return this.enabled;
  }
}
