/*
 * Contract for an editor that takes a value, exposes its list configuration, and then saves or
 * discards.
 */
package atws.shared.activity.scanner;

public interface Editor {
  void setValue(String value);

  ScannerListView getConfig();

  void save();

  void discard();
}
