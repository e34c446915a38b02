package com.inet.taskplanner.server.api.trigger.time;

import com.inet.annotations.PublicApi;

/**
 * An enum for the day of month property, which determines which day of the month the execution on a monthly base will
 * be.
 *
 */
@PublicApi
public enum MonthlyDay
{

    /** Only for initialization */
    INITIAL,

    /** First day in the month */
    FIRST,

    /** Second day in the month */
    SECOND,

    /** Third day in the month */
    THIRD,

    /** Fourth day in the month */
    FOURTH,

    /** Last day in the month */
    LAST,
}
