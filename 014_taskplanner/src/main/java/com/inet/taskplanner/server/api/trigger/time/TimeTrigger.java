package com.inet.taskplanner.server.api.trigger.time;

import com.inet.http.servlet.ClientLocale;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.cron.CronTrigger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Time trigger. Extends the cron trigger.
 */
public class TimeTrigger extends CronTrigger implements Trigger {

  private ZonedDateTime startTime;

  /**
   * -1 turns the two-week filter off; otherwise 0 or 1, the parity of the start date's week
   * counted from the epoch day.
   */
  private int weekParity = -1;

  /**
   * Creates a new time trigger.
   *
   * @param definition the definition
   */
  public TimeTrigger(TriggerDefinition definition) {
    // The cron expression is built statically from the definition because the super call must come
    // first.
    super(buildCronExpression(definition));
    // Computed after super, then returned by getCurrentTime() in place of the clock.
    startTime = calculateStartTime(definition);
    weekParity = calculateWeekParity(definition);
  }

  /**
   * Returns the week parity for 2 weekly trigger or -1.
   *
   * @param definition to check
   * @return a number used for the calculation if the trigger need to this time or not
   */
  public static int calculateWeekParity(TriggerDefinition definition) {
    String repeatType = definition.getProperty("repeat.select");
    // A missing repeat.select means a single run; an unknown name makes valueOf throw
    // IllegalArgumentException.
    RepeatInterval repeat = repeatType == null ? RepeatInterval.NONE : RepeatInterval.valueOf(repeatType);
    if (repeat == RepeatInterval.TWOWEEKS) {
      // Weeks are counted from the epoch day, so the parity does not shift at a year change.
      return weekParityOf(getStartDateTime(definition));
    }
    return -1;
  }

  private static int weekParityOf(ZonedDateTime time) {
    return (int)Math.floorMod(Math.floorDiv(time.toLocalDate().toEpochDay(), 7L), 2L);
  }

  @Override
  protected void runAction() {
    // WEEKLY and TWOWEEKS share one weekly cron expression; this skips every week whose parity
    // differs from the start week.
    if (weekParity != -1 && weekParityOf(ZonedDateTime.now()) != weekParity) {
      TaskPlannerServerPlugin.LOGGER.debug("Do not trigger 2-weekly because is not correct week: " + weekParity);
      return;
    }
    super.runAction();
  }

  @Override
  protected ZonedDateTime getCurrentTime() {
    // Cron matching is computed from the fixed start time, not from now.
    return startTime;
  }

  /**
   * Try to calculate the next valid start time for the provided definition.
   *
   * @param definition the configration to check
   * @return the start time
   */
  @Nonnull
  public static ZonedDateTime calculateStartTime(TriggerDefinition definition) {
    ZonedDateTime startTime = getStartDateTime(definition);
    // A start in the past is replaced by now, so no missed occurrences are returned.
    if (startTime.isBefore(ZonedDateTime.now())) {
      startTime = ZonedDateTime.now();
    } else {
      // One minute earlier so that a cron match at exactly the configured minute still lies after
      // this time, e.g. 10:30 gives 10:29.
      startTime = startTime.minusMinutes(1);
    }
    return startTime;
  }

  /**
   * Builds a cron expression from a trigger definition.
   *
   * @param definition the trigger definition
   * @return the cron expression
   */
  @Nonnull
  public static String buildCronExpression(@Nonnull TriggerDefinition definition) {
    ZonedDateTime startTime = getStartDateTime(definition);

    String repeatType = definition.getProperty("repeat.select");
    RepeatInterval repeat = repeatType == null ? RepeatInterval.NONE : RepeatInterval.valueOf(repeatType);
    // Fields are minute, hour, day of month, month, day of week, plus an optional year. '?' marks
    // the unused day field, e.g. daily at 9:30 gives "30 9 * * ?".
    switch (repeat) {
      case DAILY:
        //daily at x:x
        return String.format("%d %d * * ?", startTime.getMinute(), startTime.getHour());
      case WEEKLY:
      case TWOWEEKS:
        //o´clock on specific Date of week
        return String.format("%d %d ? * %d", startTime.getMinute(), startTime.getHour(), toCronDayOfWeek(startTime.getDayOfWeek()));
      case WORKDAYS:
        //at every Working Day at x:x
        return String.format("%d %d ? * MON-FRI", startTime.getMinute(), startTime.getHour());
      case MONTHLY:
        return buildMonthlyCronExpression(definition, startTime);
      case QUARTERLY:
        // The month field starts at the start month's position in its quarter and steps by 3. May
        // gives "2/3", meaning Feb, May, Aug and Nov.
        return String.format("%d %d %d %d/3 ?", startTime.getMinute(), startTime.getHour(), startTime.getDayOfMonth(), toMonthInQuarter(startTime.getMonthValue()));
      case YEARLY:
        return String.format("%d %d %d %d ?", startTime.getMinute(), startTime.getHour(), startTime.getDayOfMonth(), startTime.getMonthValue());
      case NONE:
      default:
        // The year field limits the expression to one occurrence.
        return String.format("%d %d %d %d ? %d", startTime.getMinute(), startTime.getHour(), startTime.getDayOfMonth(), startTime.getMonthValue(), startTime.getYear());
    }
  }

  /**
   * Maps 1..12 to 1..3, e.g. 11 becomes 8, then 5, then 2.
   */
  private static int toMonthInQuarter(int month) {
    while (month > 3) {
      month = month - 3;
    }
    return month;
  }

  @Nonnull
  private static String buildMonthlyCronExpression(TriggerDefinition definition, ZonedDateTime startTime) {
    String whichSelectedType = definition.getProperty("which.select");
    // FIRST to FOURTH are fixed days of the month 1 to 4, not weekdays. LAST uses the cron 'L' for
    // the last day of the month.
    MonthlyDay monthly = whichSelectedType == null ? MonthlyDay.INITIAL : MonthlyDay.valueOf(whichSelectedType);
    switch (monthly) {
      case FIRST:
        return String.format("%d %d 1 * ?", startTime.getMinute(), startTime.getHour());
      case SECOND:
        return String.format("%d %d 2 * ?", startTime.getMinute(), startTime.getHour());
      case THIRD:
        return String.format("%d %d 3 * ?", startTime.getMinute(), startTime.getHour());
      case FOURTH:
        return String.format("%d %d 4 * ?", startTime.getMinute(), startTime.getHour());
      case LAST:
        return String.format("%d %d L * ?", startTime.getMinute(), startTime.getHour());
      case INITIAL:
      default:
        return String.format("%d %d %d * ?", startTime.getMinute(), startTime.getHour(), startTime.getDayOfMonth());
    }
  }

  private static int toCronDayOfWeek(DayOfWeek dayOfWeek) {
    // ISO Monday=1..Sunday=7 maps to cron Sunday=1..Saturday=7. Monday gives 2, and Sunday's 8
    // wraps to 1.
    int cronDayOfWeek = dayOfWeek.getValue() + 1;
    if (cronDayOfWeek > 7) {
      return 1;
    }
    return cronDayOfWeek;
  }

  /**
   * Calculates the start time of a time trigger definition.
   *
   * @param definition the trigger definition
   * @return the start time
   */
  @Nonnull
  public static ZonedDateTime getStartDateTime(TriggerDefinition definition) {
    String dateS = definition.getProperty("start.day");
    String timeS = definition.getProperty("start.time");

    try {
      // Both values are epoch milliseconds. A missing or non-numeric value makes parseLong throw
      // NumberFormatException, itself an IllegalArgumentException.
      long date = Long.parseLong(dateS);
      long time = Long.parseLong(timeS);

      // Only the date of start.day and the time of day of start.time are used, both read in the
      // system default zone, and sub-second parts are dropped.
      LocalDate day = LocalDateTime.ofInstant(Instant.ofEpochSecond(date / 1000), ZoneId.systemDefault()).toLocalDate();
      LocalTime timeOfDay = LocalDateTime.ofInstant(Instant.ofEpochSecond(time / 1000), ZoneId.systemDefault()).toLocalTime();

      // now() only supplies the system zone. The time is replaced first, then the date, so both
      // configured parts survive.
      return ZonedDateTime.now().with(timeOfDay).with(day);
    } catch (DateTimeParseException pe) {
      throw new IllegalArgumentException(String.format("Start day and time are invalid: date=%s, time=%s", dateS, timeS), pe);
    }
  }

  /**
   * Create a human readable description from a trigger definition.
   *
   * @param definition the trigger definition
   * @return the description
   */
  @Nonnull
  public static String getDescription(@Nonnull TriggerDefinition definition) {
    ZonedDateTime startTime = getStartDateTime(definition);

    String repeatType = definition.getProperty("repeat.select");
    RepeatInterval repeat = repeatType == null ? RepeatInterval.NONE : RepeatInterval.valueOf(repeatType);

    Locale locale = ClientLocale.getThreadLocale();
    String time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(startTime);
    switch (repeat) {
      case DAILY:
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.daily", time);
      case WEEKLY: {
        String dayOfWeek = DateTimeFormatter.ofPattern("EEEE", locale).format(startTime);
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.weekly", time, dayOfWeek);
      }
      case TWOWEEKS: {
        String dayOfWeek = DateTimeFormatter.ofPattern("EEEE", locale).format(startTime);
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.twoweeks", time, dayOfWeek);
      }
      case WORKDAYS:
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.workday", time);
      case MONTHLY:
        return buildMonthlyDescription(definition, startTime, time);
      case QUARTERLY: {
        // Same mapping as toMonthInQuarter, e.g. November: (11 - 1) % 3 + 1 = 2.
        int monthInQuarter = (startTime.getMonthValue() - 1) % 3 + 1;
        String m = formatOrdinal(monthInQuarter);
        String d = formatOrdinal(startTime.getDayOfMonth());
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.quarterly", time, m, d);
      }
      case YEARLY: {
        String date = formatLocalizedDatePattern(startTime);
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.yearly", time, date);
      }
      case NONE:
      default: {
        String date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(startTime);
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.once", time, date);
      }
    }
  }

  private static String formatOrdinal(int index) {
    return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.nthPattern", index);
  }

  private static String formatLocalizedDatePattern(ZonedDateTime startTime) {
    Locale locale = ClientLocale.getThreadLocale();
    SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
    String pattern = sdf.toPattern();
    // strip the year part from the short date pattern
    pattern = pattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
    // German short dates end the day-month part with a dot. "dd.MM.yy" is stripped to "dd.MM" and
    // becomes "dd.MM.".
    if (locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
      pattern = pattern + ".";
    }
    return DateTimeFormatter.ofPattern(pattern, locale).format(startTime);
  }

  private static String buildMonthlyDescription(TriggerDefinition definition, ZonedDateTime startTime, String time) {
    String whichSelectedType = definition.getProperty("which.select");
    MonthlyDay monthly = whichSelectedType == null ? MonthlyDay.INITIAL : MonthlyDay.valueOf(whichSelectedType);
    // LAST passes 0 to the message instead of a day number.
    int day = 0;
    switch (monthly) {
      case FIRST:
        day = 1;
        break;
      case SECOND:
        day = 2;
        break;
      case THIRD:
        day = 3;
        break;
      case FOURTH:
        day = 4;
        break;
      case LAST:
        day = 0;
        break;
      case INITIAL:
      default:
        day = startTime.getDayOfMonth();
        break;
    }
    //monthly at x:x on day x

    return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.monthly", time, day);
  }

}
