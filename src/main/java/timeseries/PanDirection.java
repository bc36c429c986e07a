package timeseries;

public enum PanDirection {
  NONE(0), FORWARD(1), BACKWARD(-1);

  private final int value;

  public int getValue() {
    return value;
  }

  /**
   * Any direction other than NONE means the request pans.
   */
  public boolean isSet() {
    return this != NONE;
  }

  PanDirection(int value) {
    this.value = value;
  }

  /**
   * Only backward pans are served; a failed one keeps the chart already shown.
   */
  public boolean isValid() {
    return this == BACKWARD;
  }

  public boolean isBackward() {
    return this == BACKWARD;
  }
}
