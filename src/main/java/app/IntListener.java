/*
 * Callback that receives one int per onValue call.
 */
package app;

public interface IntListener {
  public void onValue(int value);
}
