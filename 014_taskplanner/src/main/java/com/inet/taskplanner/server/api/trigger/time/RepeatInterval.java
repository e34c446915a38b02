package com.inet.taskplanner.server.api.trigger.time;

import com.inet.annotations.PublicApi;

/**
 * An enum for the repeat interval property, which determines how often the trigger occurs.
 *
 */
@PublicApi
public enum RepeatInterval
{

    /** None (triggers just once) */
    NONE,

    /** Daily */
    DAILY,

    /** Workdays */
    WORKDAYS,

    /** Weekly */
    WEEKLY,

    /** Two weeks */
    TWOWEEKS,

    /** Monthly */
    MONTHLY,

    /** Quarterly */
    QUARTERLY,

    /** Yearly */
    YEARLY,

    /** Custom */
    CUSTOM,
}
