/*
 * Keeps the current list of partition entries built from a text stream that starts with a snapshot
 * and continues with updates. applyUpdate splits its input into records. A record with an s key
 * starts a new snapshot: it replaces the list and sets readiness from err. Records with an id are
 * then created or merged by that id. An unknown id is created only after a snapshot record earlier
 * in the same input; otherwise the record is dropped and one log line is written. Readers get
 * filtered views: the non-trailer entries with a usable path, or the first trailer.
 */
package app.market;

import app.LogUtils;
import app.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.Strings;
import pricing.MarketRecord;
import pricing.TradingControl;

public class SnapshotTracker {
  public static String OK_CODE = "1";
  private boolean snapshotReady;
  /**
   * Replaced rather than cleared on each snapshot, so an iteration already under way keeps walking
   * the old list.
   */
  private CopyOnWriteArrayList<PositionDetails> items = new CopyOnWriteArrayList<>();

  public boolean isSnapshotReady() {
    return this.snapshotReady;
  }

  public void applyUpdate(String input) {
    // Set once this input has carried an s record; from that record on, unknown ids in the same
    // call are created instead of dropped.
    boolean missing = false;
    boolean loggedDrop = false;
    for (String entry : StringUtils.splitToList(input, Strings.RECORD_SEPARATOR)) {
      Map<String, String> params = parseParams(entry);
      if (params.containsKey("s")) {
        this.items = new CopyOnWriteArrayList<>();
        String errorCode = params.get("err");
        // Ready only when err equals "1". Any other or missing err leaves the tracker not ready,
        // but entries are still accepted.
        this.snapshotReady = OK_CODE.equals(errorCode);
        missing = true;
      }
      String id = params.get("id");
      if (LogUtils.isNotEmpty(id)) {
        PositionDetails existing = findById(this.items, id);
        if (existing == null) {
          if (missing) {
            PositionDetails details = new PositionDetails();
            existing = details;
            details.setId(id);
            this.items.add(existing);
          } else if (!loggedDrop) {
            LogUtils.logVerbose("waiting for snapshot. partition update skipped: " + input);
            // Only the first dropped record of each call is logged, and the log shows the whole
            // input.
            loggedDrop = true;
          }
        }
        if (existing != null) {
          existing.update(params);
        }
      }
    }
  }

  private PositionDetails findById(List<PositionDetails> list, String id) {
    for (PositionDetails item : list) {
      if (item.getId().equals(id)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Splits on the field separator, then on "=", taking the first two pieces as key and value. A
   * key that appears twice keeps its last value.
   */
  public static Map<String, String> parseParams(String input) {
    Map<String, String> result = new HashMap<>();
    for (String part : StringUtils.splitToList(input, Strings.FIELD_SEPARATOR)) {
      List<String> pair = StringUtils.splitToList(part, "=");
      result.put(pair.get(0), pair.get(1));
    }
    return result;
  }

  /**
   * Requires both the snapshot setting and at least one item in the active list from the record's
   * tick buffer.
   */
  public static boolean isEnabledFor(MarketRecord market) {
    boolean result = false;
    if (TradingControl.getInstance().getReadOnlyState().isSnapshotEnabled()) {
      result = hasItemsEnabled(market.getTickBuffer().getActiveItems());
    }
    return result;
  }

  public static boolean hasItemsEnabled(List<PositionDetails> items) {
    return TradingControl.getInstance().getReadOnlyState().isSnapshotEnabled() && !LogUtils.isEmpty(items);
  }

  /**
   * Skips trailer entries and entries whose full path is empty or "0". Unlike hasValidIndex,
   * negative paths are kept.
   */
  public List<PositionDetails> getActiveItems() {
    List<PositionDetails> result = new ArrayList<>();
    for (PositionDetails item : this.items) {
      if (!item.hasTrailer()) {
        String path = item.getFullPath();
        if (LogUtils.isNotEmpty(path) && !LogUtils.isEqualTo(path, "0")) {
          result.add(item);
        }
      }
    }
    return result;
  }

  public PositionDetails findTrailing() {
    for (PositionDetails item : this.items) {
      if (item.hasTrailer()) {
        return item;
      }
    }
    return null;
  }
}
