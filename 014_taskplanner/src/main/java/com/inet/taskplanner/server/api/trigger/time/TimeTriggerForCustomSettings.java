package com.inet.taskplanner.server.api.trigger.time;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

import java.time.DayOfWeek;
import java.time.Month;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A special implementation of the {@link AbstractTimeTrigger} that calculates an actual date and time based on custom settings by reading them out via
 * {@link TriggerDefinition}.
 */
@PublicApi
public class TimeTriggerForCustomSettings extends AbstractTimeTrigger
{
  /**
   * The property for specifying the repetition.
   * 
   * @see #INTERVALTYPE_DAILY
   * @see #INTERVALTYPE_WEEKLY
   * @see #INTERVALTYPE_MONTHLY
   */
  public static final String PROP_CUSTOM_INTERVALTYPE        = "custom.intervaltype";

  /**
   * This intervall-type will indicate that the trigger should execure daily at the specified intervals.
   */
  public static final int    INTERVALTYPE_DAILY              = 1;

  /**
   * This intervall-type will indicate that the trigger should execure weekly at the specified intervals.
   */
  public static final int    INTERVALTYPE_WEEKLY             = 2;

  /**
   * This intervall-type will indicate that the trigger should execure monthly at the specified intervals.
   */
  public static final int    INTERVALTYPE_MONTHLY            = 3;

  /**
   * The property for specifying the interval on how often the repetition occurs (e.g. once every 5 days, weeks or months).
   */
  public static final String PROP_CUSTOM_INTERVAL            = "custom.interval";

  /**
   * The property that defines which day of week should be taken when computing the interval (e.g. weeks). This feature should make sure we always execute
   * on the same day of week instead of the one specified by the actual startDate.
   */
  public static final String PROP_CUSTOM_WEEKLY_DAYOFWEEK    = "custom.weekly.dayofweek";

  /**
   * The property for the cardinality ({@link MonthlyDay}) that determines which matching day of the month should be used for the monthly computation
   * (e.g. the first, the second or the last one).
   */
  public static final String PROP_CUSTOM_MONTHLY_CARDINALITY = "custom.monthly.cardinality";

  /**
   * The property for the kind of day that is counted for the monthly computation: a day of week value (1 to 7), {@link #CUSTOM_MONTHLY_DAY_DAY} or
   * {@link #CUSTOM_MONTHLY_DAY_WEEKDAY}.
   */
  public static final String PROP_CUSTOM_MONTHLY_DAY_OF_MONTH = "custom.monthly.day";

  /**
   * A special day of monthly meaning the exact day of the month (e.g. the 23rd).
   */
  public static final int CUSTOM_MONTHLY_DAY_DAY = 8;

  /**
   * A special day of monthly meaning that only workdays (Monday to Friday) are counted.
   */
  public static final int CUSTOM_MONTHLY_DAY_WEEKDAY = 9;

  private TriggerDefinition triggerDefinition;

  /**
   * @param triggerDefinition defines how often and when the next trigger should be fired.
   */
  public TimeTriggerForCustomSettings( TriggerDefinition triggerDefinition )
  {
    // Keeps the object returned by copyDefinition; every later read of the schedule goes through
    // that object, not through the constructor argument.
    this.triggerDefinition = triggerDefinition.copyDefinition();
  }

  @Override
  protected Optional<ZonedDateTime> calculateNextExecutionTime( ZonedDateTime lastExecutiontime )
  {
    List<ZonedDateTime> executionDates = calculateExecutionDates( triggerDefinition, lastExecutiontime, 1 );
    // The loop returns only after one date has been accepted; the empty check maps a list without
    // entries to an empty Optional.
    return Optional.ofNullable( executionDates.isEmpty() ? null : executionDates.get( 0 ) );
  }

  @Override
  protected String getTriggerDescribingStringForLog()
  {
    return "Custom time interval: " + triggerDefinition.getProperties();
  }

  /**
   * Calculate the first times that the trigger should execute. If the startDate is included in the next trigger dates, it is taken for the first
   * execution without recalculation (or another shift of the interval).
   * 
   * @param definition of the trigger as definition or raw data.
   * @param lastExecutionDate used to determine the time for the next execution. If {@code null} this will be done starting from the startDate.
   * @param maxDates the number of execution dates to return.
   * @return the first N-dates when executing this trigger. Those a probably the next times and those following afterwards. However if the startDate
   *         is included in the list, it will not be recalculated.
   */
  private static List<ZonedDateTime> calculateExecutionDates( TriggerDefinition definition, @Nullable ZonedDateTime lastExecutionDate, int maxDates )
  {

    List<ZonedDateTime> nextDates = new ArrayList<>( maxDates );
    try
    {
      // First we want to read the settings from the trigger and store them in dedicated fields for easier readablity later on:
      ZonedDateTime startDate = RepeatingTimeTrigger.parseStartTime( definition );
      // Read once, so every candidate is compared against the same instant.
      ZonedDateTime now = ZonedDateTime.now();
      ZonedDateTime calculatedDate = null;
      int type = Integer.parseInt( definition.getProperty( PROP_CUSTOM_INTERVALTYPE ) );
      String intervalValue = definition.getProperty( PROP_CUSTOM_INTERVAL );
      // A missing interval counts as 1; any given value is raised to at least 1, so "0" or "-3"
      // become 1.
      int interval = intervalValue == null ? 1 : Math.max( Integer.parseInt( intervalValue ), 1 );
      String dayOfWeek = definition.getProperty( PROP_CUSTOM_WEEKLY_DAYOFWEEK );
      // Expects a DayOfWeek constant name such as "MONDAY"; any other text makes valueOf throw an
      // IllegalArgumentException.
      DayOfWeek weeklyDayOfWeek = dayOfWeek == null ? null : DayOfWeek.valueOf( dayOfWeek );
      String monthlyDayValue = definition.getProperty( PROP_CUSTOM_MONTHLY_DAY_OF_MONTH );
      int monthlyDayOfMonth = monthlyDayValue == null ? 0 : Integer.parseInt( monthlyDayValue );
      String monthlyCardinalityValue = definition.getProperty( PROP_CUSTOM_MONTHLY_CARDINALITY );
      MonthlyDay monthlyCardinality = monthlyCardinalityValue == null ? null : MonthlyDay.valueOf( monthlyCardinalityValue );
      // calculatedDate carries over between passes. Each pass after the first steps from the
      // previous candidate by one interval instead of realigning to the start date.
      while( nextDates.size() < maxDates )
      {
        // Now we loop over the needed maxDates and determine the next execution time according to the type and other configuration that comes with it.
        // As is it possible that a calculated date is not accepted, we need to repeat this until we found all maxDates.
        switch( type )
        {
          case INTERVALTYPE_DAILY:
            calculatedDate = calculateDailyTime( startDate, now, calculatedDate, interval );
            break;
          case INTERVALTYPE_WEEKLY:
            calculatedDate = calculateWeeklyTime( startDate, now, calculatedDate, interval, weeklyDayOfWeek );
            break;
          case INTERVALTYPE_MONTHLY:
            calculatedDate = calculateMonthlyTime( startDate, now, calculatedDate, interval, monthlyCardinality, monthlyDayOfMonth );
            break;
          default:
            throw new IllegalArgumentException( "type=" + type );
        }

        // Make sure to respect the specified time (and let every other value remain the same):
        calculatedDate = calculatedDate.withHour( startDate.getHour() ).withMinute( startDate.getMinute() ).withSecond( 0 ).withNano( 0 );

        // Make sure the dates we hand in are in future, not before the start-date and not before the last execution.
        if( calculatedDate.isBefore( now ) || calculatedDate.isBefore( startDate ) || lastExecutionDate != null && calculatedDate.isBefore( lastExecutionDate ) )
        {
          // A rejected candidate remains the base for the next pass, so stepping continues past
          // it. The loop ends only once maxDates candidates have been accepted.
          continue;
        }
        // If we got here, the calculated date is accepted
        nextDates.add( calculatedDate );
      }
      return nextDates;
    }
    catch( NumberFormatException | NullPointerException exc )
    {
      // A missing interval type reaches Integer.parseInt as null and throws NumberFormatException.
      // A missing weekly day or cardinality surfaces as a NullPointerException. Both are reported
      // as IllegalArgumentException.
      throw new IllegalArgumentException( exc );
    }
  }

  /**
   * @param startDate the configured start date of the trigger
   * @param currentDate the current date
   * @param lastTriggeredTime optional parameter to determine the time. If {@code null}, this will be determined from the other given parameters.
   * @param interval the number of weeks between two executions
   * @param weeklyDayOfWeek the day of week to execute on
   * @return the next weekly date
   */
  private static ZonedDateTime calculateWeeklyTime( ZonedDateTime startDate,
                                                    ZonedDateTime currentDate,
                                                    ZonedDateTime lastTriggeredTime,
                                                    int interval,
                                                    DayOfWeek weeklyDayOfWeek )
  {
    // With a previous date we simply add the interval, because in that case we already have a reference to work with.
    ZonedDateTime calculatedDate;
    if( lastTriggeredTime != null )
    {
      // plusWeeks keeps the day of week, so the weekday set on the first candidate stays in place
      // for all later ones.
      calculatedDate = lastTriggeredTime.plusWeeks( interval );
    }
    else
    {
      // Calculate and align the next time with the original startDate (e.g. every 3 sundays 12:00):
      calculatedDate = alignToInterval( startDate, currentDate, interval, ChronoUnit.WEEKS );

      // Take the weekDay from the trigger and make sure we execute on that day:
      long weekDayDiff = weeklyDayOfWeek.getValue() - calculatedDate.getDayOfWeek().getValue();
      // weekDayDiff ranges from -6 to 6, so the date can move backwards. Example: an aligned
      // Thursday (4) with a target Monday (1) moves 3 days back. A result in the past is rejected
      // by the caller.
      calculatedDate = calculatedDate.plusDays( weekDayDiff );
    }
    return calculatedDate;
  }

  private static ZonedDateTime calculateDailyTime( ZonedDateTime startDate, ZonedDateTime currentDate, ZonedDateTime lastExecutionTime, int interval )
  {
    ZonedDateTime calculatedDate;
    if( lastExecutionTime != null )
    {
      calculatedDate = lastExecutionTime.plusDays( interval );
    }
    else
    {
      calculatedDate = alignToInterval( startDate, currentDate, interval, ChronoUnit.DAYS );
    }
    return calculatedDate;
  }

  private static ZonedDateTime calculateMonthlyTime( ZonedDateTime startDate,
                                                     ZonedDateTime currentDate,
                                                     ZonedDateTime lastExecutionTime,
                                                     int interval,
                                                     MonthlyDay wayToCalculateDayOfMonth,
                                                     int monthyDayOfMonth )
  {
    ZonedDateTime calculatedDate;
    if( lastExecutionTime != null )
    {
      // Only the month of this value matters; the day of month is always recomputed below.
      // plusMonths clamps to the month end, for example Jan 31 plus 1 month gives the last day of
      // February.
      calculatedDate = lastExecutionTime.plusMonths( interval );
    }
    else
    {
      // Calculate and align the next time with the original startDate (e.g. every third month in the first week on a sunday at 12:00):
      calculatedDate = alignToInterval( startDate, currentDate, interval, ChronoUnit.MONTHS );
    }

    // We count forward from the start of the month unless the last matching day is wanted:
    boolean calculateForward = wayToCalculateDayOfMonth != MonthlyDay.LAST;
    // Number of matching days to count. For INITIAL this is the start date's day of month, so a
    // start on the 23rd gives the 23rd day for type DAY and the 23rd workday for WEEKDAY.
    int maxDays = getCardinalityFromSetting( startDate, wayToCalculateDayOfMonth );

    ZonedDateTime intermediateDate;
    // Backward search starts on the last day, found as the first of the next month minus one day;
    // in a leap-year February this is the 29th.
    if( calculateForward )
    {
      // In this case we start at the first day of the month and go forward until the cardinality is reached
      intermediateDate = calculatedDate.withDayOfMonth( 1 );
    }
    else
    {
      // In this case we start at the last day of the month and go backward until the first matching day is reached
      intermediateDate = calculatedDate.withDayOfMonth( 1 ).plusMonths( 1 ).minusDays( 1 );
    }

    int countedDays = 0;
    // Leaving this month triggers the restart check at the end of each pass.
    Month currentMonth = intermediateDate.getMonth();
    while( true )
    {
      if( isValidMonthlyDay( intermediateDate, monthyDayOfMonth ) )
      {
        // The current day is valid and ok to be returned.
        countedDays++;
        if( countedDays == maxDays )
        {
          return intermediateDate;
        }
        // After a match, jump straight to the next candidate: a whole week for a day of week, and
        // over the weekend for WEEKDAY.
        intermediateDate = intermediateDate.plusDays( getDayStep( intermediateDate, monthyDayOfMonth, calculateForward ) );
      }
      else
      {
        // We are not on the correct interim date but need to check the next one (either one day later or one day earlier, depending on the
        // calculationForward-flag):
        if( calculateForward )
        {
          intermediateDate = intermediateDate.plusDays( 1 );
        }
        else
        {
          intermediateDate = intermediateDate.minusDays( 1 );
        }
      }

      // Now we also need to make sure that the month is still correct. Imagine we are using day of month (e.g. day 31) but the current
      // month does not have this many days. Adding days to the current day could jump into the next month and we should start over in that
      // month then.
      if( intermediateDate.getMonth() != currentMonth )
      {
        // We suddenly jumped to another month due to the day of month...
        boolean resetPossible = MonthlyDay.INITIAL == wayToCalculateDayOfMonth && ( monthyDayOfMonth == CUSTOM_MONTHLY_DAY_DAY ||
            monthyDayOfMonth == CUSTOM_MONTHLY_DAY_WEEKDAY && startDate.getDayOfMonth() <= 23 || startDate.getDayOfMonth() == 5 );
        // When counting runs past the month end, it may restart only for INITIAL with the listed
        // settings. Otherwise the settings cannot be met within one month, so an exception is
        // thrown. Example: INITIAL with type DAY, a start on the 31st and an aligned April:
        // counting passes into May, restarts there and returns May 31.
        if( !resetPossible )
        {
          throw new IllegalArgumentException( String.format( "Invalid settings for custom monthly: interval=%d, Day=%d, Cardinality=%s, startDate=%s",
                                                             interval,
                                                             monthyDayOfMonth,
                                                             wayToCalculateDayOfMonth.toString(),
                                                             startDate.format( DateTimeFormatter.ISO_DATE_TIME ) ) );
        }
        // Continue in the new month but reset the counter to start over.
        countedDays = 0;
        maxDays = getCardinalityFromSetting( startDate, wayToCalculateDayOfMonth );
        currentMonth = intermediateDate.getMonth();
      }
    }
  }

  /**
   * Get value of cardinality of time to get up to "start" to calculate or check if date is valid
   * 
   * @param startDate of trigger
   * @param cardinality of repeat
   * @return value that matches to cardinality
   */
  public static int getCardinalityFromSetting( ZonedDateTime startDate, MonthlyDay cardinality )
  {
    // LAST returns 1 because that count runs backwards from the month end, so the first match is
    // the last one. A null cardinality makes the switch throw a NullPointerException.
    switch( cardinality )
    {
      case INITIAL:
        return startDate.getDayOfMonth();
      case LAST:
        return 1;
      case FIRST:
        return 1;
      case SECOND:
        return 2;
      case THIRD:
        return 3;
      case FOURTH:
        return 4;
      default:
        throw new IllegalArgumentException( cardinality.toString() );
    }
  }

  /**
   * Determines how many days to jump from a valid day to reach the next candidate for the given type of monthly day.
   * 
   * @param time the current valid date
   * @param type that is used to parse day
   * @param forward true if daysteps should be added, don't remove from origin
   * @return days to add or substract
   */
  private static long getDayStep( ZonedDateTime time, int type, boolean forward )
  {
    // extract for readablity
    DayOfWeek day = time.getDayOfWeek();
    switch( type )
    {
      case CUSTOM_MONTHLY_DAY_WEEKDAY:
        if( day == DayOfWeek.FRIDAY ) // If Friday, jump to Monday
        {
          // Friday plus 3 lands on Monday; going backwards, Monday minus 3 lands on Friday.
          return forward ? 3 : -1;
        }
        if( day == DayOfWeek.MONDAY ) // If Monday, jump on Friday
        {
          return forward ? 1 : -3;
        }
        return forward ? 1 : -1;
      case CUSTOM_MONTHLY_DAY_DAY:
        return forward ? 1 : -1;
      default:
        // Plus or minus 7 keeps the same day of week.
        return forward ? 7 : -7; // If a day of week is selected add one week
    }
  }

  /**
   * For calculation we need to verify each day since times are given by start and step date.
   * 
   * @param time the date to check
   * @param type that is used to parse day
   * @return true if the date matches the given type
   */
  private static boolean isValidMonthlyDay( ZonedDateTime time, int type )
  {
    int current = time.getDayOfWeek().getValue();
    switch( type )
    {
      case CUSTOM_MONTHLY_DAY_WEEKDAY:
        // accept every day between Monday and Friday
        return current >= DayOfWeek.MONDAY.getValue() && current <= DayOfWeek.FRIDAY.getValue();
      case CUSTOM_MONTHLY_DAY_DAY:
        return true;
      default:
        // type is compared with java.time numbering, 1 = Monday to 7 = Sunday. The value 0 used
        // for a missing property matches no day.
        return current == type;
    }
  }

  private static ZonedDateTime alignToInterval( ZonedDateTime startDate, ZonedDateTime currentDate, int interval, ChronoUnit chronoUnit )
  {
    ZonedDateTime calculatedDate;
    // Aligns to a multiple of interval counted from startDate. Example: interval 3 days, start Jan
    // 1, now Jan 8: delta 7, 7 % 3 = 1, add 2, giving Jan 10 (9 days after start). The time of day
    // comes from currentDate and is replaced by the caller.
    long deltaFromBaseTime = countUnitsBetween( startDate, currentDate, chronoUnit );
    if( deltaFromBaseTime <= 0 )
    {
      // The current date is in the past compared to the given time -> return the given time:
      calculatedDate = startDate;
    }
    else
    {
      // Calculate the next execution time based on the configured base-time and the intervall.
      // Do this calculation, even when deltaTime == intervall, to respect the intervall...
      long intervalToAddToNow = deltaFromBaseTime % interval;
      // A remainder of 0 keeps currentDate itself. If that time of day has already passed, the
      // caller rejects it and then steps one interval on.
      calculatedDate = currentDate.plus( intervalToAddToNow == 0 ? 0 : interval - intervalToAddToNow, chronoUnit );
    }

    return calculatedDate;
  }

  /**
   * Calculates the number of units between the start time and the end time. For weeks and months, a started week or month is counted when the
   * day of week or day of month of the start time is greater than that of the end time (and vice versa when going backwards).
   * 
   * @param startTime of the calculation
   * @param endTime which is the base for the calculation
   * @param chronoUnit the chronoUnit to base the calculation on.
   * @return the distance between the startTime and the endTime respecting the given chronoUnit.
   */
  private static long countUnitsBetween( ZonedDateTime startTime, ZonedDateTime endTime, ChronoUnit chronoUnit )
  {
    // between on LocalDate counts only complete units and ignores time of day; for example, Monday
    // to the following Sunday is 0 weeks.
    long deltaUnits = chronoUnit.between( startTime.toLocalDate(), endTime.toLocalDate() );
    if( chronoUnit == ChronoUnit.DAYS )
    {
      // We can simply return the deltaUnits when checking on days.
      return deltaUnits;
    }
    if( chronoUnit == ChronoUnit.WEEKS )
    {
      // A week that is only partially passed is counted depending on the day of week of both dates.
      if( endTime.isAfter( startTime ) && startTime.getDayOfWeek().getValue() > endTime.getDayOfWeek().getValue() )
      {
        // A started week counts as a whole one. Example: start on a Friday (5), end on the Tuesday
        // after (2): between gives 0, and 5 > 2 raises it to 1.
        deltaUnits++;
      }
      else if( endTime.isBefore( startTime ) && startTime.getDayOfWeek().getValue() < endTime.getDayOfWeek().getValue() )
      {
        deltaUnits--;
      }
    }
    else if( chronoUnit == ChronoUnit.MONTHS )
    {
      // Check month with dayOfMonth similar to the weeks.
      if( endTime.isAfter( startTime ) && startTime.getDayOfMonth() > endTime.getDayOfMonth() )
      {
        // Example: start on the 20th, end on the 10th of the next month: between gives 0, and 20 >
        // 10 raises it to 1.
        deltaUnits++;
      }
      else if( endTime.isBefore( startTime ) && startTime.getDayOfMonth() < endTime.getDayOfMonth() )
      {
        deltaUnits--;
      }
    }
    return deltaUnits;
  }

  /**
   * Gets the first 3 execution dates for the given trigger definition.
   * 
   * @param definition of the trigger as definition or raw data.
   * @return the next 3 dates the trigger will run at.
   */
  public static List<ZonedDateTime> getNextExecutionDates( TriggerDefinition definition )
  {
    // Always starts from the start date, with no last execution.
    return calculateExecutionDates( definition, null, NUM_OF_NEXT_EXECUTION_DATES );
  }

  /**
   * Generates an "explaining" string for the humans to read. It will generate a sentence depicting the execution of this trigger based on
   * {@link TriggerDefinition}
   * <p>
   * <b>example</b>: This will create something like "Every 12 months in the 2nd week on sunday at 03:00 PM".
   * 
   * @param startDate of the trigger
   * @param startTime as string to explain
   * @param definition of the trigger as definition or raw data.
   * @return a string without HTML tags describing the execution
   * @throws IllegalArgumentException this exception will be thrown if the settings are not correct or not existing at all.
   */
  public static String generateNiceReadableSentenceForExecution( ZonedDateTime startDate,
                                                                 String startTime,
                                                                 TriggerDefinition definition )
      throws IllegalArgumentException
  {
    try
    {
      int intervalType = Integer.parseInt( definition.getProperty( PROP_CUSTOM_INTERVALTYPE ) );
      String intervalProperty = definition.getProperty( PROP_CUSTOM_INTERVAL );
      // Parsed with the same rules as calculateExecutionDates, so a missing interval is shown as
      // 1.
      int interval = intervalProperty == null ? 1 : Math.max( Integer.parseInt( intervalProperty ), 1 );
      String dayOfWeek = definition.getProperty( PROP_CUSTOM_WEEKLY_DAYOFWEEK );
      DayOfWeek weeklyDayOfWeek = dayOfWeek == null ? null : DayOfWeek.valueOf( dayOfWeek );
      String monthlyDayValue = definition.getProperty( PROP_CUSTOM_MONTHLY_DAY_OF_MONTH );
      int monthlyDayOfMonth = monthlyDayValue == null ? 0 : Integer.parseInt( monthlyDayValue );
      String monthlyCardinalityValue = definition.getProperty( PROP_CUSTOM_MONTHLY_CARDINALITY );
      MonthlyDay monthlyCardinality = monthlyCardinalityValue == null ? null : MonthlyDay.valueOf( monthlyCardinalityValue );
      // Now after we have gotten the actually used properties, we can contcacenate them into a readable human string
      switch( intervalType )
      {
        case INTERVALTYPE_DAILY:
        {
          if( interval == 1 )
          {
            return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.daily", startTime );
          }
          else
          {
            return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.custom.daily", interval, startTime );
          }
        }
        case INTERVALTYPE_WEEKLY:
        {
          // A missing weekly day ends in a NullPointerException here, which is rethrown as
          // IllegalArgumentException.
          String weekDayString = TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.weekday." + weeklyDayOfWeek.name() );
          return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.custom.weekly", interval, weekDayString, startTime );
        }
        case INTERVALTYPE_MONTHLY:
        {
          int cardinality = getCardinalityFromSetting( startDate, monthlyCardinality );
          if( monthlyCardinality == MonthlyDay.LAST )
          {
            // 0 stands for "last", the same convention describeMonthly uses.
            cardinality = 0;
          }
          String toExecute;
          switch( monthlyDayOfMonth )
          {
            case CUSTOM_MONTHLY_DAY_DAY:
              toExecute = TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.custom.monthlyday.day" );
              break;
            case CUSTOM_MONTHLY_DAY_WEEKDAY:
              toExecute = TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.custom.monthlyday.weekDay" );
              break;
            default:
              // DayOfWeek.of accepts only 1 to 7.
              toExecute = TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.weekday." + DayOfWeek.of( monthlyDayOfMonth ).name() );
          }
          return TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.msg.custom.monthly",
                                                     interval, cardinality, toExecute, startTime );
        }
        default:
          throw new IllegalArgumentException( "Unknown type: " + intervalType );
      }
    }
    catch( NumberFormatException | NullPointerException exc )
    {
      TaskPlannerServerPlugin.LOGGER.debug( exc );
      throw new IllegalArgumentException( exc );
    }
  }
}
