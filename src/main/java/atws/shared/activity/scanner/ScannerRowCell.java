/*
 * Binds one scanner table row. Its text comes from the TextProvider, and its styling depends on
 * the ScannerRowItem type. The two TextCells serve only as view holders, since their textFor
 * returns null and bindRow sets the text itself. A leading icon reflects the selected and enabled
 * state, and the info icon is always hidden.
 */
package atws.shared.activity.scanner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import atws.shared.ui.table.TextProvider;
import atws.shared.ui.table.TextCell;
import atws.shared.ui.table.CellHolder;
import app.rows.Row;

public class ScannerRowCell extends CellHolder {
  private final ImageView pictoView;
  private final ImageView infoView;
  private final int primaryTextColor;
  private final int secondaryTextColor;
  private final TextCell nameCell;
  private final TextCell auxCell;

  private final int cellWidth;
  private final TextProvider table;
  private Drawable checkedIcon;
  private Drawable scannerIcon;
  private final View separator;
  private final int accentColor;

  public ScannerRowCell(View rowView, TextProvider table, int width) {
    super(rowView);
    // width is a percentage of the display width, then doubled. For example, 1080 * 90 / 100 * 2 =
    // 1944 px, with integer division applied before the doubling.
    final int maxWidth = ViewUtils.displayMetrics(rowView.getContext()).widthPixels * width / 100 * 2;
    cellWidth = maxWidth;

    this.table = table;
    // These cells never supply text themselves. They only give bindRow access to the views and the
    // default text size.
    nameCell = new TextCell(rowView, R.id.row_text) {
      @Override
      protected String textFor(Row row) {
        return null;
      }
    };
    auxCell = new TextCell(rowView, R.id.auxiliary_row_text) {
      @Override
      protected String textFor(Row row) {
        return null;
      }
    };

    pictoView = (ImageView) rowView.findViewById(R.id.picto);
    infoView = (ImageView) rowView.findViewById(R.id.info);
    Context context = rowView.getContext();
    accentColor = ViewUtils.themeColor(context, R.attr.colorAccent);
    primaryTextColor = ViewUtils.themeColor(context, R.attr.primary_text);
    secondaryTextColor = ViewUtils.themeColor(context, R.attr.secondary_text);

    checkedIcon = ResourceLookup.getDrawable(R.drawable.cloud_checked_icon);
    scannerIcon = ResourceLookup.getDrawable(R.drawable.scanner);
    separator = rowView.findViewById(R.id.separator);
  }

  @Override
  public void bindRow(Row row) {
    // Rows bound here must be ScannerRowItem instances, or this cast fails.
    ScannerRowItem scannerRow = (ScannerRowItem) row;
    TextCell cell = nameCell;
    cell.getTextView().setVisibility(View.VISIBLE);
    String text = getCellText(row);
    // Resets the paint to the cell's default size before fitText runs, so a size left by a
    // previous bind does not carry over.
    cell.getTextView().getPaint().setTextSize(cell.getTextSize());
    // Hidden by default so a recycled row from type 2 does not keep showing the separator.
    separator.setVisibility(View.GONE);

    // row types 1 and 2 show their text in the auxiliary cell; type 2 also shows the separator
    switch (scannerRow.getType()) {
      // Type 0 shows primary-colored text aligned left. Types 3 and 4 show secondary-colored text
      // centered.
      case 0:
        auxCell.getTextView().setVisibility(View.GONE);
        cell.getTextView().setTextColor(primaryTextColor);
        cell.getTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        break;
      // Type 2 falls through into type 1 after making the separator visible.
      case 2:
        separator.setVisibility(View.VISIBLE);
      case 1:
        auxCell.getTextView().setVisibility(View.VISIBLE);
        cell.getTextView().setVisibility(View.GONE);
        auxCell.getTextView().setTextColor(accentColor);
        auxCell.getTextView().setText(text);
        auxCell.getTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        break;
      case 3:
        auxCell.getTextView().setVisibility(View.GONE);
        cell.getTextView().setTextColor(secondaryTextColor);
        cell.getTextView().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        break;
      case 4:
        auxCell.getTextView().setVisibility(View.GONE);
        cell.getTextView().setTextColor(secondaryTextColor);
        cell.getTextView().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        break;
    }

    // The name cell is fitted and filled even when types 1 and 2 have hidden it.
    ViewUtils.fitText(cell.getTextView(), text, cellWidth);
    cell.getTextView().setText(text);
    // Selected rows hide the icon. Other rows show the checked icon when enabled and the scanner
    // icon when not.
    if (row.isSelected()) {
      pictoView.setVisibility(View.GONE);
    } else {
      pictoView.setVisibility(View.VISIBLE);
      pictoView.setImageDrawable(((ScannerRowItem) row).isEnabled() ? checkedIcon : scannerIcon);
    }
    infoView.setVisibility(View.GONE);
  }

  private String getCellText(Row row) {
    return table.textFor(row);
  }
}
