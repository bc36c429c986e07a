/*
 * Callbacks a zone screen supplies: building a ZoneRow per RowView, refreshing, selection, posting
 * work, messages and clearing.
 */
package app.view;

import app.StringVector;
import app.feed.RowView;

public interface ZoneView {
  ZoneRow createRow(RowView source);

  void refresh();

  void onSelect(int mode);

  void post(Runnable runnable);

  void showMessage(String message);

  void showError(String message, StringVector args);

  void clear();
}
