package com.inet.taskplanner.webapi.handlers.viewtask;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.history.HistoryEntry;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Description of a history entry with all important properties.
 */
@JsonData
public class HistoryDescription {

    /**
     * Start and end times are copied as plain longs, so this object is a snapshot of the entry
     * when from() was called.
     */
    private long start;

    private long end;

    private List<String> errors;

    private List<String> skippedresultactions;

    private int executedseriescount;

    private int progress;

    private HistoryDescription() {
        // for json
    }


    /**
     * Constructs a HistoryDescription from the given HistoryEntry.
     *
     * @param entry to create description from
     * @return history description based on the given HistoryEntry, never null
     */
    public static HistoryDescription from( @Nonnull HistoryEntry entry ) {
        HistoryDescription desc = new HistoryDescription();
        desc.start = entry.getExecutionStartTime();
        desc.end = entry.getExecutionFinishTime();
        // The errors and skipped-action lists are stored exactly as the entry returns them; no
        // copy is made here.
        desc.errors = entry.getErrors();
        desc.skippedresultactions = entry.getSkippedResultActions();
        desc.executedseriescount = entry.getExecutedSeriesCount();
        desc.progress = entry.getProgress();

        return desc;
    }
}
