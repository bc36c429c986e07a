/*
 * Row that exposes a RowView as a title, an enabled flag and two label readers. Each ModeLabel
 * reads four RowView values: the primary one uses the font, horizontal margin and both paddings,
 * the secondary one the font style, vertical margin and both offsets. getCount and getIndex return
 * the same paddings as the primary label's code and index.
 */
package app.view;

import app.feed.RowView;
import app.rows.Row;

public class ZoneRow extends Row {

  RowView source;
  private final ModeLabel primaryLabel = new ModeLabel() {

    @Override
    protected String readLabel() {
      return source.getFont();
    }

    @Override
    public int readFlags() {
      return source.getMarginX();
    }

    @Override
    public int readIndex() {
      return source.getPaddingX();
    }

    @Override
    public int readCode() {
      return source.getPaddingY();
    }

  };
  private final ModeLabel secondaryLabel = new ModeLabel() {

    @Override
    protected String readLabel() {
      return source.getFontStyle();
    }

    @Override
    public int readFlags() {
      return source.getMarginY();
    }

    @Override
    public int readIndex() {
      return source.getOffsetX();
    }

    @Override
    public int readCode() {
      return source.getOffsetY();
    }

  };

  /**
   * Stored by setOffset with no range check.
   */
  int offsetMinutes;
  int offsetSeconds;

  public ZoneRow(RowView source) {
    this.source = source;
  }

  public boolean isEnabled() {
    return source.isHighlighted();
  }

  public ModeLabel getPrimaryLabel() {
    return primaryLabel;
  }

  public ModeLabel getSecondaryLabel() {
    return secondaryLabel;
  }

  public String getTitle() {
    // A null font size shows as empty text.
    return source.getFontSize() != null ? source.getFontSize() : "";
  }

  public int getCount() {
    return source.getPaddingY();
  }

  public int getIndex() {
    return source.getPaddingX();
  }

  public void setOffset(int minutes, int seconds) {
    offsetMinutes = minutes;
    offsetSeconds = seconds;
  }


  public abstract class ModeLabel {
    protected abstract String readLabel();

    public abstract int readFlags();

    public abstract int readCode();

    public abstract int readIndex();

    /**
     * Never returns null; a missing label reads as empty text.
     */
    public String getLabelOrEmpty() {
      String value = readLabel();
      return value == null ? "" : value;
    }

    public String getModeName() {
      // Only the low 24 bits of the flags are compared, so the top byte is ignored; unmatched
      // values give an empty name.
      switch (readFlags() & 0x00FFFFFF) {
        case 0x0000F000:
          return "LMT";
        case 0x0081D27D:
          return "SLMT";
        case 0x00E60014:
          return "STP";
        default:
          return "";
      }
    }

  }

}
