/*
 * Callback receiving either an error text or a four-string update with a flag.
 */
package app.market;

public interface StatusListener {

  void onError(String message);

  void onUpdate(String first, String second, String third, String fourth, boolean flag);

}
