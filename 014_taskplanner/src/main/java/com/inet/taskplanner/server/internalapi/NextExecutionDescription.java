package com.inet.taskplanner.server.internalapi;

import com.inet.annotations.JsonData;

/**
 * Description of the next execution time of a task
 */
@JsonData
public class NextExecutionDescription {

    /**
     * Milliseconds since the epoch, whole seconds only when set by NextExecutionTimeChecker; 0
     * means no next execution is known.
     */
    private long timestamp;
    /**
     * False when at least one trigger could not report its execution times, so the timestamp may
     * not be the true next run.
     */
    private boolean exact;

    /**
     * Empty constructor for JSON deserialization
     */
    private NextExecutionDescription() {
    }

    /**
     * @param timestamp Next execution time of a task as timestamp.
     * @param exact false if the timestamp is a guess - for example if the next execution time depends on the last execution time.
     */
    public NextExecutionDescription(long timestamp, boolean exact) {
        this.timestamp = timestamp;
        this.exact = exact;
    }

    /**
     * @return Next execution time of a task as timestamp. Or 0 if there is none.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return true if the timestamp is the exact next execution time, false if it is a guess - for example if the next execution time depends on
     *         the last execution time.
     */
    public boolean isExact() {
        return exact;
    }

}
