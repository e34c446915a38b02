package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Description of the history of a task.
 */
@JsonData
public class HistoryDescription
{
  /**
   * Every field is fixed by the constructor; the class has no setters or getters.
   */
  private String executionId;

  private long start;

  private long end;

  /**
   * errors and skippedActions hold one string per entry, message and timestamp together; the lists
   * are stored as passed.
   */
  private List<String> errors;

  /**
   * errorCount is kept apart from errors.size(), and nothing here makes the two match.
   */
  private int errorCount;

  private List<String> skippedActions;

  private int executedSeriesCount;

  private int progress;

  private boolean cancelable;

  @SuppressWarnings("unused")
  private HistoryDescription()
  {
    //for GSON
  }

  /**
   * @param executionId         The id of the execution of the task
   * @param start               The starting time as a timestamp
   * @param end                 The ending time as a timestamp
   * @param errors              List of error with time as string msg+timestamp
   * @param errorCount          How many errors detected totally
   * @param skippedActions      List of skipped actions with time as string msg+timestamp
   * @param executedSeriesCount How often the series was executed (successfully as complement to error count
   * @param progress            It is denoted if the progress was finished or is still running
   * @param cancelable          TRUE if the history can be cancelled
   */
  public HistoryDescription( String executionId, long start, long end, List<String> errors, int errorCount,
                             List<String> skippedActions, int executedSeriesCount, int progress, boolean cancelable )
  {
    this.executionId = executionId;
    this.start = start;
    this.end = end;
    this.errors = errors;
    this.errorCount = errorCount;
    this.skippedActions = skippedActions;
    this.executedSeriesCount = executedSeriesCount;
    this.progress = progress;
    this.cancelable = cancelable;
  }

}
