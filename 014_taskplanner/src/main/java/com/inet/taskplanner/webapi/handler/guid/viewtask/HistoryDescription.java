/*
 * Holds a snapshot of a single task execution for JSON output. The static from method reads the
 * start and finish times, errors, skipped result actions, executed series count and progress from
 * a HistoryEntry into the six fields, whose Schema descriptions document them.
 */
package com.inet.taskplanner.webapi.handler.guid.viewtask;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.history.HistoryEntry;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * JSON data definition for the history of a task
 */
@Schema( description = "Container for information about a single execution of a task." )
@JsonData
public class HistoryDescription
{
  @Schema( description = "Start time of the task execution." )
  private long start;

  @Schema( description = "End time of the task execution." )
  private long end;

  @Schema( description = "List of errors encountered during execution." )
  private List<String> errors;

  @Schema( description = "List of skipped result actions during execution." )
  private List<String> skippedresultactions;

  @Schema( description = "Count of executed series during execution." )
  private int executedseriescount;

  @Schema( description = "Progress percentage of the task execution." )
  private int progress;

  /**
   * In this code, instances are created only by from. Until from fills them, the fields stay at
   * zero and null.
   */
  private HistoryDescription()
  {
  }

  /**
   * Create a new {@link HistoryDescription}.
   *
   * @param historyEntry the {@link HistoryEntry} for the task
   * @return the {@link HistoryDescription}
   */
  public static HistoryDescription from( @Nonnull HistoryEntry historyEntry )
  {
    HistoryDescription description = new HistoryDescription();
    description.start = historyEntry.getExecutionStartTime();
    description.end = historyEntry.getExecutionFinishTime();
    // Both lists are stored as the getters return them, and this method makes no copy of its own.
    description.errors = historyEntry.getErrors();
    description.skippedresultactions = historyEntry.getSkippedResultActions();
    description.executedseriescount = historyEntry.getExecutedSeriesCount();
    description.progress = historyEntry.getProgress();
    return description;
  }
}
