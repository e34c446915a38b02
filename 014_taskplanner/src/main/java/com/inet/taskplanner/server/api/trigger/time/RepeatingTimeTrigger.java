package com.inet.taskplanner.server.api.trigger.time;

import com.inet.http.servlet.ClientLocale;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.cron.CronTrigger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A special time-trigger that follows the specification of {@link CronTrigger} to implement the basic functionalities while adapting the specification
 * to a time-based version. The user has two ways of configuring the time of executions based on <b>frequent</b> and <b>custom</b> schedules.
 * <p>
 * A <b>frequent</b> schedule is based an a set of predefined intervals like daily, weekly, monthly or quarterly. For each of those the user specifies a
 * startTime and date which in turn is a base for the next executions.
 * <p>
 * The <b>custom</b> schedule allows you to select a very freely from a large range of options which is handled via another trigger (see
 * {@link TimeTriggerForCustomSettings}.
 *
 */
public class RepeatingTimeTrigger
    extends CronTrigger
    implements Trigger
{

  private ZonedDateTime firstExecutionTime;

  private boolean twoWeekly;

  private ZonedDateTime lastTriggered;

  /**
   * Constructor for a trigger, that runs regularly based on the {@link TriggerDefinition#getProperties()}.
   * <p>
   * This method reads the properties "start.day", "start.time" and "repeat.select" (and "which.select" for monthly schedules).
   * </p>
   *
   * @param definition defines the activation of this trigger
   */
  public RepeatingTimeTrigger( TriggerDefinition definition )
  {
    // super must be called first, so the cron expression comes from a static helper before any
    // field is set.
    super( buildCronExpression( definition ) );
    this.firstExecutionTime = computeStartTime( definition );
    String repeat = definition.getProperty( "repeat.select" );
    // A two-week schedule shares the weekly cron expression; every second run is dropped in
    // runAction.
    this.twoWeekly = repeat != null && RepeatInterval.valueOf( repeat ) == RepeatInterval.TWOWEEKS;
    if( twoWeekly )
    {
      // The parsed start time is the reference for the even/odd week check.
      this.lastTriggered = parseStartTime( definition );
    }
  }

  /**
   * Check if the number of whole weeks between the two dates is even.
   *
   * @param earlierDate the first date
   * @param checkEven the second date
   * @return true if the number of whole weeks between both dates is even
   */
  public static boolean isEvenWeek( ZonedDateTime earlierDate, ZonedDateTime checkEven )
  {
    // Get diff of days between the pure midnight times but ignore differences in minutes, hours and seconds
    long days = Duration.between( earlierDate.toLocalDate().atStartOfDay(), checkEven.toLocalDate().atStartOfDay() ).getSeconds() / 60 / 60 / 24;
    // Both midnights are LocalDateTime, so every day is exactly 86400 seconds and daylight saving
    // shifts have no effect. Example: 13 days is 1 week (odd), 14 days is 2 weeks (even). Integer
    // division truncates toward zero, so -1 to -6 days count as week 0.
    long weeks = ( days / 7 );
    return weeks % 2 == 0;
  }

  /**
   * Two-weekly schedules use a weekly cron, and only runs with an even number of whole weeks since
   * the start date go ahead. Example: start Monday 1st; the 8th is 1 week away and skipped, the
   * 15th is 2 weeks away and runs.
   */
  @Override
  protected void runAction()
  {
    // a 2-weekly trigger must be skipped in the second week of a pair of two weeks that belong together
    if( this.twoWeekly && !isEvenWeek( ZonedDateTime.now(), lastTriggered ) )
    {
      TaskPlannerServerPlugin.LOGGER.debug( "Do not trigger 2-weekly because is not correct week" );
      return;
    }
    // Ok let's execute the action normally
    super.runAction();
  }

  @Override
  protected ZonedDateTime getCurrentTime()
  {
    return this.firstExecutionTime;
  }

  /**
   * Applies start day & time to compute first execution time. With this one the time of execution can be altered without the need to recreate the
   * trigger.
   *
   * @param triggerDefinition of the trigger to calculate its time
   * @return first time this scheduled trigger will execute
   */
  static public @Nonnull
  ZonedDateTime computeStartTime( TriggerDefinition triggerDefinition )
  {
    ZonedDateTime startTime = parseStartTime( triggerDefinition );
    if( startTime.isBefore( ZonedDateTime.now() ) )
    {
      // When the startTime is already in the past we start immediately
      return ZonedDateTime.now();
    }
    else
    {
      // A future start at 09:00 yields 08:59; a start in the past yields the current time.
      return startTime.minusMinutes( 1 );
    }
  }

  /**
   * Converts the specifications of this trigger into a valid format for the {@link CronTrigger} or throws exceptions if presented wrong.
   * <ul>
   *  <li>daily: "$MINUTE $HOUR * * ?"</li>
   *  <li>weekly and every two weeks: "$MINUTE $HOUR ? * $DAYOFWEEK"</li>
   *  <li>workdays: "$MINUTE $HOUR ? * MON-FRI"</li>
   *  <li>monthly: "$MINUTE $HOUR $DAY * ?" where $DAY is 1-4, L or the day of month of the start date</li>
   *  <li>quarterly: "$MINUTE $HOUR $DAYOFMONTH $MONTH/3 ?"</li>
   *  <li>yearly: "$MINUTE $HOUR $DAYOFMONTH $MONTH ?"</li>
   *  <li>once: "$MINUTE $HOUR $DAYOFMONTH $MONTH ? $YEAR"</li>
   * </ul>
   *
   * @param definition of the trigger to build the format string from.
   * @return string to build cron-trigger from.
   * @throws IllegalArgumentException if definition does not make sense.
   */
  static public @Nonnull
  String buildCronExpression( @Nonnull TriggerDefinition definition )
  {
    ZonedDateTime startDate = parseStartTime( definition );
    String repeat = definition.getProperty( "repeat.select" );
    // A missing repeat.select means a single run; an unknown name makes valueOf throw an
    // IllegalArgumentException.
    RepeatInterval repeatInterval = repeat == null ? RepeatInterval.NONE : RepeatInterval.valueOf( repeat );
    switch( repeatInterval )
    {
      case WEEKLY:
      case TWOWEEKS:
        // Cron numbering puts Sunday at 1. Example: a Wednesday 14:30 start gives "30 14 ? * 4".
        return String.format( "%d %d ? * %d",
                              startDate.getMinute(),
                              startDate.getHour(),
                              toCronDayOfWeek( startDate.getDayOfWeek() ) );
      case DAILY:
        return String.format( "%d %d * * ?",
                              startDate.getMinute(),
                              startDate.getHour() );
      case WORKDAYS:
        return String.format( "%d %d ? * MON-FRI",
                              startDate.getMinute(),
                              startDate.getHour() );
      case MONTHLY:
        return buildMonthlyCron( definition, startDate );
      case QUARTERLY:
        // Example: a start on 15 Nov at 08:00 maps month 11 to 2, giving "0 8 15 2/3 ?", which
        // fires in Feb, May, Aug and Nov.
        return String.format( "%d %d %d %d/3 ?",
                              startDate.getMinute(),
                              startDate.getHour(),
                              startDate.getDayOfMonth(),
                              toQuarterMonth( startDate.getMonthValue() ) );
      case YEARLY:
        return String.format( "%d %d %d %d ?",
                              startDate.getMinute(),
                              startDate.getHour(),
                              startDate.getDayOfMonth(),
                              startDate.getMonthValue() );
      case NONE:
        // The year field makes this expression match only once.
        return String.format( "%d %d %d %d ? %d",
                              startDate.getMinute(),
                              startDate.getHour(),
                              startDate.getDayOfMonth(),
                              startDate.getMonthValue(),
                              startDate.getYear() );
      default:
        throw new IllegalArgumentException( repeatInterval.name() );
    }
  }

  private static int toQuarterMonth( int monthValue )
  {
    // Maps 1 to 12 onto 1 to 3, keeping the position within the quarter (11 becomes 2). Values up
    // to 3 are returned unchanged.
    while( monthValue > 3 )
    {
      monthValue -= 3;
    }
    return monthValue;
  }

  private static @Nonnull
  String buildMonthlyCron( TriggerDefinition definition, ZonedDateTime startDate )
  {
    String timePattern = definition.getProperty( "which.select" );
    // A missing which.select falls back to the start date's day of month.
    MonthlyDay cardinality = timePattern == null ? MonthlyDay.INITIAL : MonthlyDay.valueOf( timePattern );
    switch( cardinality )
    {
      case FIRST:
        return String.format( "%d %d 1 * ?",
                              startDate.getMinute(),
                              startDate.getHour() );
      case SECOND:
        return String.format( "%d %d 2 * ?",
                              startDate.getMinute(),
                              startDate.getHour() );
      case THIRD:
        return String.format( "%d %d 3 * ?",
                              startDate.getMinute(),
                              startDate.getHour() );
      case FOURTH:
        return String.format( "%d %d 4 * ?",
                              startDate.getMinute(),
                              startDate.getHour() );
      case LAST:
        return String.format( "%d %d L * ?",
                              startDate.getMinute(),
                              startDate.getHour() );
      default:
        return String.format( "%d %d %d * ?",
                              startDate.getMinute(),
                              startDate.getHour(),
                              startDate.getDayOfMonth() );
    }
  }

  /**
   * Converts a java.time day-of-week into a cron-version where SUNDAY is 1 and every other day is shifted by one (MONDAY is 2).
   *
   * @param dayOfWeek the java day of week
   * @return the cron-version of the given java-dayOfWeek.
   */
  private static int toCronDayOfWeek( DayOfWeek dayOfWeek )
  {
    int cronDay = dayOfWeek.getValue() + 1;
    // Sunday is 7 + 1 = 8 and wraps to 1.
    return cronDay > 7 ? 1 : cronDay;
  }

  /**
   * Parses the values from the {@link TriggerDefinition#getProperties()} saved with the keys "start.day" and "start.time" to return the
   * corresponding long-values as {@link ZonedDateTime} objects.
   * <p>
   * <b>NOTE:</b> The value of the date-property will only include the date, not the time. The value of the time-property only includes time, not
   * date. Combines both to form a meaningful {@link ZonedDateTime} object.
   * </p>
   *
   * @param definition of the trigger to be parsed.
   * @return a startDate consisting of both the date and time parts.
   * @throws IllegalArgumentException this exception will be thrown if the start day or time is not correct or not existing at all.
   */
  static public @Nonnull
  ZonedDateTime parseStartTime( TriggerDefinition definition )
  {
    String startDayString = definition.getProperty( "start.day" );
    String startTimeString = definition.getProperty( "start.time" );
    try
    {
      // Non-numeric or missing values throw NumberFormatException, which is itself an
      // IllegalArgumentException.
      long startDateInMillis = Long.parseLong( startDayString );
      long startTimeInMillis = Long.parseLong( startTimeString );

      // Both values are epoch milliseconds cut to whole seconds and read in the system default
      // zone. Only the date part is taken here and only the time part below.
      LocalDate localDate = LocalDateTime.ofInstant( Instant.ofEpochSecond( startDateInMillis / 1000 ),
                                                     ZoneId.systemDefault() ).toLocalDate();
      LocalTime localTime = LocalDateTime.ofInstant( Instant.ofEpochSecond( startTimeInMillis / 1000 ),
                                                     ZoneId.systemDefault() ).toLocalTime();

      // now() supplies the zone; date and time replace its fields and seconds are zeroed.
      return ZonedDateTime.now()
                          .with( localTime )
                          .with( localDate )
                          .withSecond( 0 )
                          .withNano( 0 );
    }
    catch( DateTimeParseException ex )
    {
      throw new IllegalArgumentException(
                                          String.format( "Start day and time are invalid: date=%s, time=%s", startDayString, startTimeString ),
                                          ex );
    }
  }

  /**
   * Creates a self-explanatory String describing the given schedule for the trigger considering the startDate and time.
   * <p>
   * <b>NOTE:</b> There is no HTML-markup but it's easier to read for humans.
   * </p>
   *
   * @param definition raw trigger definition.
   * @return the schedule description.
   * @throws IllegalArgumentException if one of the required properties is not set in the given definition or contains a value which cannot be parsed.
   */
  static public @Nonnull
  String describeSchedule( @Nonnull TriggerDefinition definition )
  {
    ZonedDateTime startDate = parseStartTime( definition );
    String repeat = definition.getProperty( "repeat.select" );
    RepeatInterval repeatInterval = repeat == null ? RepeatInterval.NONE : RepeatInterval.valueOf( repeat );

    Locale locale = ClientLocale.getThreadLocale();
    String startTimeLocalized = DateTimeFormatter.ofLocalizedTime( FormatStyle.SHORT )
                                                 .withLocale( locale )
                                                 .format( startDate );

    switch( repeatInterval )
    {
      case DAILY:
        return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.daily", startTimeLocalized );
      case WEEKLY:
        // "EEEE" gives the full day name in the client locale.
        String day = DateTimeFormatter.ofPattern( "EEEE", locale ).format( startDate );
        return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.weekly", startTimeLocalized, day );
      case TWOWEEKS:
        day = DateTimeFormatter.ofPattern( "EEEE", locale ).format( startDate );
        return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.twoweeks", startTimeLocalized, day );
      case WORKDAYS:
        return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.workday", startTimeLocalized );
      case MONTHLY:
        return describeMonthly( definition, startDate, startTimeLocalized );
      case QUARTERLY:
        // Position of the start month within its quarter, the same mapping as toQuarterMonth:
        // November gives (11 - 1) % 3 + 1 = 2.
        String after3Months = formatNthOrdinal( ( startDate.getMonthValue() - 1 ) % 3 + 1 );
        return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.quarterly",
                                                   startTimeLocalized, after3Months, formatNthOrdinal( startDate.getDayOfMonth() ) );
      case YEARLY:
        String relativeDateString = formatDatePatternWithoutYear( startDate );
        return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.yearly", startTimeLocalized, relativeDateString );
      case CUSTOM:
      {
        // Custom schedules are described by their own class, using the already localized start
        // time.
        return TimeTriggerForCustomSettings.generateNiceReadableSentenceForExecution( startDate, startTimeLocalized, definition );
      }
      default:
        String dateStringLocalized = DateTimeFormatter.ofLocalizedDate( FormatStyle.MEDIUM )
                                                      .withLocale( locale )
                                                      .format( startDate );
        return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.once", startTimeLocalized, dateStringLocalized );
    }
  }

  private static String formatNthOrdinal( int i )
  {
    return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.nthPattern", i );
  }

  private static String formatDatePatternWithoutYear( ZonedDateTime startDate )
  {
    Locale locale = ClientLocale.getThreadLocale();
    SimpleDateFormat dateFmt = (SimpleDateFormat)DateFormat.getDateInstance( SimpleDateFormat.SHORT, locale );

    // Create a pattern that removes the y from the localized pattern together with the adjacent seperators.
    String yearlyPattern = dateFmt.toPattern().replaceAll( "[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "" );
    // The regex drops the year together with the separators around it. "M/d/yy" becomes "M/d", and
    // "dd.MM.yy" becomes "dd.MM", to which German gets its closing "." back.
    if( locale.getLanguage().equals( Locale.GERMAN.getLanguage() ) )
    {
      // German uses a "." after the month, so we have to include it once again.
      yearlyPattern += ".";
    }
    // Lets create the pattern manually this time:
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern( yearlyPattern, locale );
    return formatter.format( startDate );
  }

  private static String describeMonthly( TriggerDefinition definition, ZonedDateTime startDate, String startTimeLocalized )
  {
    String timePattern = definition.getProperty( "which.select" );
    MonthlyDay cardinality = timePattern == null ? MonthlyDay.INITIAL : MonthlyDay.valueOf( timePattern );
    int day = 0;
    switch( cardinality )
    {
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
        // 0 stands for the last day of the month
        day = 0;
        break;
      default:
        day = startDate.getDayOfMonth();
        break;
    }
    return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.monthly", startTimeLocalized, day );
  }
}
