package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.trigger.time.MonthlyDay;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

import java.time.DateTimeException;
import java.time.ZonedDateTime;

import javax.annotation.Nonnull;

/**
 * Builder to create a trigger definition to be register in an Task definition.
 * <p>
 * Use this class if you want to create a very simple TriggerDefinition that does time-triggering.<br>
 * If you need more advanced settings or features use the trigger of taskplanner.
 */
@PublicApi
public class TimeTriggerBuilder
{
    /**
     * Captured when the builder is created, so the default start date is the builder's creation
     * time, not the time create() is called.
     */
    private ZonedDateTime startDate = ZonedDateTime.now();

    private RepeatInterval repeatInterval = RepeatInterval.NONE;

    private MonthlyDay monthlyDay = MonthlyDay.INITIAL;

    /**
     * Sets the date and time for the first execution.<br>
     * Use {@link #withHourAndMinute(int, int)} to set hour and minute.
     * 
     * @param startDateAndTime the date and time to define the first execution.
     * @return this builder for chaining.
     * @see #withHourAndMinute(int, int)
     */
    public TimeTriggerBuilder withStartDate( @Nonnull ZonedDateTime startDateAndTime )
    {
        if( startDateAndTime == null )
        {
            throw new IllegalArgumentException( "startDateAndTime cannot be null!" );
        }
        this.startDate = startDateAndTime;
        return this;
    }

    /**
     * Sets hour and minute of the first execution, keeping the date defined before (or the current date if none was defined).
     * 
     * @param hour hour of the first execution (0-23).
     * @param minute minute of the first execution (0-59).
     * @return this builder for chaining.
     * @throws DateTimeException in case hour or minute are not defined in a valid range.
     */
    public TimeTriggerBuilder withHourAndMinute( final int hour, final int minute ) throws DateTimeException
    {
        // Only hour and minute change. Date, zone, seconds and nanoseconds stay as before. An
        // out-of-range value such as hour 24 throws DateTimeException.
        startDate = startDate.withHour( hour ).withMinute( minute );
        return this;
    }

    /**
     * Define an repeating schedule, starting at the first execution defined.
     * 
     * @param repeatInterval the {@link RepeatInterval} for the repetition.
     * @return this builder for chaining.
     */
    public TimeTriggerBuilder withRepeating( @Nonnull RepeatInterval repeatInterval )
    {
        if( repeatInterval == null )
        {
            throw new IllegalArgumentException( "repeatInterval cannot be null!" );
        }
        this.repeatInterval = repeatInterval;
        return this;
    }

    /**
     * Define that the execution could only occur at a specific day in the month.
     * 
     * @param monthlyDay the {@link MonthlyDay}.
     * @return this builder for chaining.
     * @see MonthlyDay
     */
    public TimeTriggerBuilder withMonthlyDay( @Nonnull MonthlyDay monthlyDay )
    {
        if( monthlyDay == null )
        {
            throw new IllegalArgumentException( "monthlyDay cannot be null!" );
        }
        this.monthlyDay = monthlyDay;
        return this;
    }

    /**
     * Create a new {@link TriggerDefinition}.
     * 
     * @return a new TriggerDefinition for registering in a task definition.
     */
    public TriggerDefinition create()
    {
        TriggerDefinition def = new TriggerDefinition( "trigger.time" );
        def.setProperty( "repeat.select", repeatInterval.name() );
        // Sub-second precision is dropped. For example, a start at epoch second 1000 with 789 ms
        // gives 1000000, not 1000789.
        long startMilliseconds = startDate.toEpochSecond() * 1000;
        // start.day and start.time receive the same millisecond value, which carries both the date
        // and the time of day.
        def.setProperty( "start.day", String.valueOf( startMilliseconds ) );
        def.setProperty( "start.time", String.valueOf( startMilliseconds ) );
        // The builder can be reused: each call to create() yields an independent definition built
        // from the current settings.
        def.setProperty( "which.select", monthlyDay.name() );
        return def;
    }
}
