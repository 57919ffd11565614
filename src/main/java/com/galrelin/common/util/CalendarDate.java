/*
 * Wraps a Calendar fixed to GMT so dates are built, shifted, compared and formatted without the
 * device's time zone changing the field values. Every other constructor ends in the field-copy
 * constructor, and each format helper forces GMT onto its SimpleDateFormat, so formatting reads
 * back the same fields that were stored.
 */
package com.galrelin.common.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarDate implements Comparable {
  public static final TimeZone GMT_ZONE =
          TimeZone.getTimeZone("GMT");

  private Calendar calendar =
      Calendar.getInstance(GMT_ZONE);

  /**
   * Copies the wall-clock fields of a default-zone calendar into the GMT calendar, so the stored
   * GMT fields read as the current local time.
   */
  public CalendarDate() {
    this(Calendar.getInstance());
  }

  public CalendarDate(int y, int M, int d) {
    this(y, M, d, 0, 0, 0);
  }

  public CalendarDate(int y, int M, int d, int h, int m) {
    this(y, M, d, h, m, 0);
  }

  public CalendarDate(int y, int M, int d, int h, int m, int s) {
    this(y, M, d, h, m, s, 0);
  }

  /**
   * Months are zero-based as in Calendar; the fields set here overwrite the ones copied by the
   * no-argument constructor, milliseconds included.
   */
  public CalendarDate(int y, int M, int d, int h, int m, int s, int mils) {
    this();
    calendar.set(y, M, d, h, m, s);
    calendar.set(Calendar.MILLISECOND, mils);
  }

  public CalendarDate(long mils) {
    this();
    calendar.setTimeInMillis(mils);
  }

  public CalendarDate(String value, String format) throws ParseException {
    this(CalendarDate.createFormat(format).parse(value));
  }

  public CalendarDate(Calendar cal) {
    calendar.set(cal.get(Calendar.YEAR),
                 cal.get(Calendar.MONTH),
                 cal.get(Calendar.DAY_OF_MONTH),
                 cal.get(Calendar.HOUR_OF_DAY),
                 cal.get(Calendar.MINUTE),
                 cal.get(Calendar.SECOND));
    calendar.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
  }

  public CalendarDate(Date date) {
    // Date's getters report the default zone, so after copying them the zone offset in minutes is
    // added to shift those local fields to GMT; at UTC+2 the offset is -120, so 14:00 local
    // becomes 12:00 GMT. The sub-second part is dropped.
    this(date.getYear()+1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
    calendar.add(Calendar.MINUTE, date.getTimezoneOffset());
  }

  @Override
  public int compareTo(Object other) {
     // Throws ClassCastException when other is not a CalendarDate.
     return this.compareWith((CalendarDate) other);
  }
  
  public static long currentMillis() {
    return (new CalendarDate()).getMillis();
  }

  public static SimpleDateFormat mediumFormat(Context context) {
    SimpleDateFormat f = (SimpleDateFormat) DateFormat.getMediumDateFormat(context);
    f.setTimeZone(GMT_ZONE);
    return f;
  }
  
  
  public static SimpleDateFormat createFormat(String format) {
    SimpleDateFormat f = new SimpleDateFormat(format);
    f.setTimeZone(GMT_ZONE);
    return f;
  }

  public static SimpleDateFormat cloneFormat(SimpleDateFormat format) {
    SimpleDateFormat f = (SimpleDateFormat) (format.clone());
    f.setTimeZone(GMT_ZONE);
    return  f;
  }

  public int getField(int i) {
    return calendar.get(i);
  }

  public int compareWith(CalendarDate value) {
    return calendar.compareTo(value.calendar);
  }

  public void setField(int i, int value) {
    calendar.set(i, value);
  }

  public String formatPattern(String fmt) {
    return createFormat(fmt).format(getDate());
  }

  /**
   * Formats with a GMT copy so the caller's format object keeps its own time zone.
   */
  public String formatWith(SimpleDateFormat fmtValue) {
     SimpleDateFormat fmt = cloneFormat(fmtValue);
     return fmt.format(getDate());
  }

  public Calendar getCalendar() {
    return calendar;
  }

  public void addToField(int field, int value) {
    calendar.add(field, value);
  }

  public Date getDate() {
    return calendar.getTime();
  }

  public long getMillis() {
    return calendar.getTimeInMillis();
  }
}
