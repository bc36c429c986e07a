/*
 * Field row that edits a Calendar as two tappable text views: the row's edit view shows the date
 * and timeView shows the time. Taps open Android date and time pickers pre-set from the shown
 * text. The chosen parts are written back as formatted text and reported to the callback. Stored
 * values use storageFormat, which parseValue and formatValue convert. bindModel reads the stored
 * text from the alert's getOrderType and disables the row for alerts that
 * AlertController.canDelete accepts. The value returned by getCurrentValue is rebuilt by parsing
 * the two displayed texts, so the display formats are the source of the selected value.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.StringUtils;

import alerts.AlertInfo;

import atws.shared.activity.orderentry.FieldRow;
import atws.shared.app.ActivityAwareDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Widget that represents date/time value,
 * used on Alert activity
 */
public abstract class DateTimeEditor extends FieldRow {
  private TextView timeView;
  private TimePickerDialog timePickerDialog;
  private DatePickerDialog datePickerDialog;

  /**
   * Display formats follow the default locale; storageFormat is a fixed pattern used for the
   * stored string.
   */
  public static final DateFormat dateFormat = DateFormat.getDateInstance();
  public static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
  public static final DateFormat englishDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
  public static final DateFormat englishTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);
  public static final DateFormat storageFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

  @Override
  protected void onValueBound(Object value) {
    setCalendar((Calendar) value);
  }

  @Override
  protected void updateDisplay(Object value) {
    setDisplayText((Calendar) value);
  }

  @Override
  protected Object parseValue(String value) {
    return toCalendar(value);
  }

  @Override
  protected String formatValue(Object value) {
    return formatCalendar((Calendar) value);
  }

  @Override
  public Object getCurrentValue() {
    return getSelectedCalendar();
  }

  public DateTimeEditor(final Activity activity, View parent, int labelId, int timeEditId, int dateEditId, Listener listener) {
    // dateEditId becomes the FieldRow edit view, which getDateView returns; the time view is
    // looked up separately.
    super(activity, null, parent, labelId, dateEditId, listener);

    timeView = (TextView) parent.findViewById(timeEditId);

    timeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!isValueShown() && isEnabled()) {
          String time = timeView.getText().toString();
          // A time ending in M or m is taken as AM/PM text, so the picker opens in 12-hour mode;
          // other text opens it in 24-hour mode.
          boolean is24 = !(time.endsWith("M") || time.endsWith("m"));

          Date date = new Date();
          try {
            date = timeFormat.parse(time);
          } catch (ParseException e) {
            // ignore, can't parse so use current date
          }

          // Both picker subclasses skip show and dismiss once the activity is finished.
          timePickerDialog = new TimePickerDialog(activity, timeSetListener,
              date.getHours(), date.getMinutes(), is24) {
            @Override
            public void dismiss() {
              if (!ActivityAwareDialog.isActivityFinished(activity)) {
                super.dismiss();
              }
            }

            @Override
            public void show() {
              if (!ActivityAwareDialog.isActivityFinished(activity)) {
                super.show();
              }
            }
          };
          timePickerDialog.show();
        }
      }
    });

    getDateView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!isValueShown() && isEnabled()) {
          String date = getDateView().getText().toString();

          Date date1 = new Date();
          try {
            date1 = dateFormat.parse(date);
          } catch (ParseException e) {
            // ignore, can't parse so use current date
          }

          // Date.getYear counts from 1900, so 1900 is added. getMonth is zero-based, as the picker
          // expects.
          datePickerDialog = new DatePickerDialog(activity, dateSetListener,
              date1.getYear() + 1900,
              date1.getMonth(),
              date1.getDate()) {
            @Override
            public void dismiss() {
              if (!ActivityAwareDialog.isActivityFinished(activity)) {
                super.dismiss();
              }
            }

            @Override
            public void show() {
              if (!ActivityAwareDialog.isActivityFinished(activity)) {
                super.show();
              }
            }
          };
          datePickerDialog.show();
        }
      }
    });
  }

  private TextView getDateView() {
    return (TextView) getEditView();
  }

  @Override
  protected void setItems(List list) {
    // nothing
  }

  @Override
  public void bindModel(Object model) {
    AlertInfo alert = (AlertInfo) model;
    // setValue receives a Calendar even for null or unparseable text, since parseCalendar then
    // returns the current time.
    setValue(toCalendar(alert.getOrderType()));

    if (AlertController.canDelete(alert)) {
      setEnabledState(false);
    }
  }

  @Override
  public void setEnabledState(boolean enabled) {
    super.setEnabledState(enabled);
    // Disabling greys both texts; enabling sets no colour here.
    if (!enabled) {
      int color = ResourceLookup.getColor(AppResources.ColorRes.GRAY);
      timeView.setTextColor(color);
      getDateView().setTextColor(color);
    }
  }

  @Override
  protected void setupAdapter(Activity activity, List list) {
    // do nothing, not showing choice list here
  }

  /**
   * Dismisses any showing picker; dispose relies on it.
   */
  public void hasSelectedValueInList() {
    if (datePickerDialog != null && datePickerDialog.isShowing()) {
      datePickerDialog.dismiss();
    }

    if (timePickerDialog != null && timePickerDialog.isShowing()) {
      timePickerDialog.dismiss();
    }
  }
  
  /** Closes any open picker; call when the form is released. */
  public void dispose() {
    hasSelectedValueInList();
  }

  @Override
  public void onDataChanged() {
    // The date and time views are enabled only when the row is complete.
    boolean complete = isComplete();
    ViewUtils.setEnabled(getDateView(), complete);
    ViewUtils.setEnabled(timeView, complete);
    super.onDataChanged();
  }

  @Override
  protected void applyVisibility() {
    // When the value is shown as read-only text, the separate time view is hidden.
    timeView.setVisibility(isValueShown() ? View.GONE : View.VISIBLE);
    super.applyVisibility();
  }

  protected Calendar toCalendar(String text) {
    return parseCalendar(text);
  }

  public static Calendar parseCalendar(String text) {
    // Null or unparseable text leaves the current date and time, so callers always get a Calendar.
    Calendar result = Calendar.getInstance();
    try {
      if (text != null) {
        result.setTime(storageFormat.parse(text));
      }
    } catch (ParseException ex) {
      // ignore
    }
    return result;
  }

  protected String formatCalendar(Calendar item) {
    return storageFormat.format(item.getTime());
  }

  protected void setDisplayText(Calendar item) {
    // A null calendar shows an empty string; otherwise it shows date, a space, then the short
    // time.
    Date value = item != null ? item.getTime() : null;
    setDisplayText((value != null) ?
        StringUtils.concat(dateFormat.format(value), " ", timeFormat.format(value)) : "");
  }

  protected void setCalendar(Calendar calendar) {
    Date value = calendar.getTime();
    timeView.setText(timeFormat.format(value));
    getDateView().setText(dateFormat.format(value));
  }

  public Calendar getSelectedCalendar() {
    // The date text sets the day, then hour and minute come from the time text, leaving seconds at
    // zero. If either text fails to parse, the current time is returned unchanged, because both
    // parses happen before any field is set.
    Calendar calendar = Calendar.getInstance();
    try {
      Date date = dateFormat.parse(getDateView().getText().toString());
      Date time = timeFormat.parse(timeView.getText().toString());
      calendar.setTime(date);
      calendar.set(Calendar.HOUR, time.getHours());
      calendar.set(Calendar.MINUTE, time.getMinutes());
    } catch (ParseException e) {
      // ignore
    }
    return calendar;
  }

  private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker timePicker, int i, int i1) {
      // The picker hour and minute are applied to the current Date only for formatting. The full
      // value is then re-read from both texts for the callback.
      Date date = new Date();
      date.setHours(i);
      date.setMinutes(i1);
      timeView.setText(timeFormat.format(date));
      setActive(true);
      getCallback().onChanged(DateTimeEditor.this, getSelectedCalendar());
    }
  };

  private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
      Date date = new Date();
      // The picker year is absolute and Date counts from 1900; the month stays zero-based.
      date.setYear(i - 1900);
      date.setMonth(i1);
      date.setDate(i2);
      getDateView().setText(dateFormat.format(date));
      setActive(true);
      getCallback().onChanged(DateTimeEditor.this, getSelectedCalendar());
    }
  };
}
