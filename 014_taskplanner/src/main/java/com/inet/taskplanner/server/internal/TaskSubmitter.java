/*
 * Turns a task definition into a TaskJob and hands it to the JobManager, which runs it later and
 * returns a future for it. When it runs, TaskJob either walks a series, running every job and then
 * every result action once per map of series variables, or runs them once with no variables.
 * Progress goes to the TaskExecution state, the inherited progress updater and an optional
 * listener, and failures become messages in the state's error list. A stop from another thread
 * reaches the running job or result action through the currentJob and currentResultAction fields,
 * and terminate wraps the completion callback so the termination message is added before it runs.
 */
package com.inet.taskplanner.server.internal;

import com.inet.error.HasErrorCode;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ExecutionQualification;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.AbstractFactory;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.event.ProgressEventListener;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class holds all methods related to the submission of new Tasks.
 */
class TaskSubmitter
{
  /**
   * Submits a Task.
   *
   * @param taskDefinition     the task
   * @param variables          the variables if the Task contains a Series
   * @param taskState          the task state
   * @param owner              the task owner
   * @param id                 the task id
   * @param eventListener      the event listener
   * @param completionCallback will be executed once the task finished execution
   * @param manualExecution true if the task was executed manually
   * @return a future representing the job
   */
  CompletableFuture<Void> submit( @Nonnull TaskDefinition taskDefinition,
                                  @Nullable Map<String, String> variables,
                                  @Nonnull TaskExecution taskState,
                                  GUID owner,
                                  @Nullable GUID id,
                                  @Nullable ProgressEventListener eventListener,
                                  @Nullable Runnable completionCallback,
                                  boolean manualExecution )
  {
    // Built on the submitting thread because initSession reads SessionTaskRegistry.current() of that
    // thread; the owner becomes the session GUID.
    TaskJob taskJob = new TaskJob( taskDefinition.getName(), variables,
                                   taskDefinition.getSeries(),
                                   taskDefinition.getJobs(),
                                   taskDefinition.getResultActions(),
                                   taskState, id, owner,
                                   eventListener, completionCallback, manualExecution, taskDefinition.isSystemTask() );
    // The job does not run here: the JobManager later calls call0, which runs executeTask on its
    // own thread.
    return JobManager.instance().submitJob( taskJob );
  }

  /**
   * Returns the display name of the account current on the calling thread, or null when there is
   * none; it only feeds the error texts for factories that are not available.
   */
  static String getCurrentUserName()
  {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    return userAccount == null ? null : userAccount.getDisplayName();
  }

  /**
   * Runs one task execution; it is both the stoppable callable the JobManager executes and the Job
   * that reports name, session and resource figures to it.
   */
  private class TaskJob extends StoppableCallable<Void> implements Job<Void>
  {

    /**
     * Fraction between 0 and 1 written by reportProgress; in series mode it builds up across calls
     * and is never reset within one execution.
     */
    private double progress;

    private String taskName;

    private List<JobDefinition> jobDefinitions;

    private List<ResultActionDefinition> resultActionDefinitions;

    private TaskExecution taskState;

    private ProgressEventListener progressListener;

    private GUID taskID;

    private RunnableSession session;

    /**
     * Default task parameters, possibly null; executeJobs merges them with each series variable
     * map, the variables winning on equal keys.
     */
    private Map<String, String> properties;

    /**
     * When non-null, executeTask runs in series mode and reportProgress switches to its creeping
     * estimate.
     */
    private SeriesDefinition series;

    /**
     * Set only while a job executes so sendStopSignal, called from another thread, can forward a
     * stop to it.
     */
    private com.inet.taskplanner.server.api.job.Job currentJob;

    /**
     * Holds the most recently created result action so a stop request can be forwarded to it.
     */
    private ResultAction currentResultAction;

    /**
     * Runs after the execution completed
     */
    private Runnable completionCallback;

    /**
     * true if the task is executed manually.
     */
    private boolean manualExecution;

    /**
     * When true, every series, job and result action factory must support system tasks; series and
     * jobs fail the run otherwise, while result actions are only skipped with a message.
     */
    private boolean systemTask;

    /**
     * @param taskName            task name
     * @param properties          values for the jobs or result actions. Can be null.
     * @param series              the series
     * @param jobDefinitions      job definitions
     * @param resultActionDefinitions result action definitions
     * @param taskState           task state
     * @param taskID              task GUID
     * @param sessionGUID         the session GUID
     * @param progressListener    a progress listener or null
     * @param completionCallback  will run after execution finished, even if it failed.
     * @param manualExecution     true if the job got manually executed.
     * @param systemTask true if it is a system task
     */
    public TaskJob( String taskName,
                    @Nullable Map<String, String> properties,
                    SeriesDefinition series,
                    List<JobDefinition> jobDefinitions,
                    List<ResultActionDefinition> resultActionDefinitions,
                    TaskExecution taskState,
                    @Nullable GUID taskID,
                    GUID sessionGUID,
                    @Nullable ProgressEventListener progressListener,
                    @Nullable Runnable completionCallback,
                    boolean manualExecution,
                    boolean systemTask )
    {
      this.taskName = taskName;
      this.properties = properties;
      this.series = series;
      this.jobDefinitions = jobDefinitions;
      this.resultActionDefinitions = resultActionDefinitions;
      this.taskState = taskState;
      this.progressListener = progressListener;
      this.taskID = taskID;
      this.completionCallback = completionCallback;
      this.manualExecution = manualExecution;
      this.systemTask = systemTask;

      // The session is registered together with the task id, which may be null for executions
      // without a stored task.
      initSession( taskID, sessionGUID );
    }

    /**
     * Sets the manual-execution flag for the running thread, runs the series or the plain job
     * list, and sets 100 percent only when that run did not throw. Progress is set to 100 even
     * when the run returned early because of a stop request.
     */
    public Void executeTask() throws Exception
    {
      ExecutionContextState.setManualExecution( manualExecution );
      try
      {
        if( series != null )
        {
          executeSeries();
        }
        else
        {
          executeJobs( null );
        }
        taskState.setProgress( 100 );
        if( progressListener != null )
        {
          progressListener.progressUpdate( 100 );
        }
      }
      catch( Throwable e )
      {
        // handleFailure records a message and always rethrows, so the failure still reaches the
        // JobManager after the finally block below.
        handleFailure( e );
        return null;
      }
      finally
      {
        // The thread-bound state is cleared before the callback, and the callback runs on success,
        // failure and stop alike.
        ExecutionContextState.clear();
        if( completionCallback != null )
        {
          completionCallback.run();
        }
      }
      return null;
    }

    /**
     * Reads the registry of the current thread, which is why the constructor must be invoked on
     * the submitting thread; without a registry the session is only tracked, not bound.
     */
    private void initSession( @Nullable GUID taskID, GUID owner )
    {
      SessionTaskRegistry executionContext = SessionTaskRegistry.current();
      BaseRunnableSession baseSession = new BaseRunnableSession( owner );
      session = baseSession;
      if( executionContext != null )
      {
        SessionTaskRegistry.bind( baseSession, executionContext );
      }
      SessionTaskRegistry.track( baseSession, taskID );
    }

    /**
     * Caps the error list at 100 entries; later messages are dropped silently. handleFailure and
     * terminate add to the list directly and are not capped.
     */
    private void addMessage( String taskMessage )
    {
      // keep at most 100 messages
      if( taskState.getErrors().size() < 100 )
      {
        taskState.getErrors().add( taskMessage );
      }
    }

    /**
     * Any IllegalStateException raised in this method, including the not-available and
     * not-supported checks below, is rewritten by the outer catch into a "series does not exist"
     * message.
     */
    private void executeSeries() throws Exception
    {
      try
      {
        // The lookup passes false and throws IllegalStateException when no factory with that name
        // exists, which the outer catch turns into the series-not-exists error.
        SeriesFactory seriesFactory = ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class,
                                                                                                 series.getExtensionName(),
                                                                                                 false );
        if( !seriesFactory.isAvailable() )
        {
          throw new IllegalStateException(
                  TaskPlannerServerPlugin.MSG.getMsg( "error.execution.seriesNotAvailable",
                                                      factoryDisplayName( seriesFactory ),
                                                      getCurrentUserName() ) );
        }
        if( systemTask && !seriesFactory.isSupportedForSystemTasks() )
        {
          throw new IllegalStateException(
                  TaskPlannerServerPlugin.MSG.getMsg( "error.systemTask.componentNotSupported",
                                                      factoryDisplayName( seriesFactory ) ) );
        }
        // The created series is iterated as a sequence of variable maps, one full run of jobs and
        // actions per map.
        Series generatedSeries = seriesFactory.createFrom( series, properties, this.taskID );
        try
        {
          TaskPlannerServerPlugin.LOGGER.info( "Serial task execution: " + taskName );

          // Resetting the count before the loop makes an empty series report 0 executed items, not
          // a stale value.
          int number = 0;
          taskState.setExecutedSeriesCount( number );

          for( Map<String, String> map : generatedSeries )
          {
            // shortened copy of the properties for logging
            Map<String, String> logProperties = new HashMap<>();
            // Only the first 10 entries are kept and any value over 50 characters is cut to 47
            // plus "...", so a 60-character value logs as exactly 50 characters.
            map.entrySet().stream().limit( 10L )
               .forEach( entry -> logProperties.put( entry.getKey(),
                                                     entry.getValue() != null
                                                             && entry.getValue().length() > 50
                                                                     ? entry.getValue().substring( 0, 47 )
                                                                     + "..." : entry.getValue() ) );

            if( TaskPlannerServerPlugin.LOGGER.isDebug() )
            {
              TaskPlannerServerPlugin.LOGGER.debug( String.format( "Start next series for %s with properties: %s",
                                                                   taskName, logProperties.toString() ) );
            }

            try
            {
              // execute the jobs and abort if the task was stopped.
              boolean stopped = !executeJobs( map );

              // The count rises for the item that saw the stop as well, because it was started
              // before the loop breaks.
              number++;
              taskState.setExecutedSeriesCount( number );
              if( stopped )
              {
                break;
              }
            }
            catch( Throwable e )
            {
              // Ignore results and continue execution.
              String error = StringFunctions.getUserFriendlyErrorMessage( e );
              // A failing item does not end the series: the long form with the shortened
              // properties goes to the log, the short form into the task's error list, and the
              // next item runs.
              Exception executionException = new TaskExecutionException( TaskPlannerCodes.SeriesExecutionError, e,
                                                                         error, logProperties.toString() );
              TaskPlannerServerPlugin.LOGGER.error( executionException );

              addMessage( new TaskExecutionException( TaskPlannerCodes.SeriesExecutionErrorShort, e, error )
                                  .getMessage() );
            }
          }
        }
        finally
        {
          try
          {
            // Runs in finally so series resources are released after a break, an exception or
            // normal completion.
            generatedSeries.cleanUp( false );
            // Collapses the error list to the first message plus a count of the rest; with 5
            // errors the list becomes one entry naming the first error and 4 more. This counts
            // every entry in the list, not only those from this series.
            if( taskState.getErrors().size() > 1 )
            {
              // summarize the errors
              String firstError = taskState.getErrors().get( 0 );
              Integer remainingErrors = taskState.getErrors().size() - 1;
              taskState.getErrors().clear();
              taskState.getErrors().add( firstError + '\n'
                                         + TaskPlannerServerPlugin.MSG.getMsg( "error.execution.moreErrors",
                                                                               remainingErrors ) );
            }
          }
          catch( Exception e )
          {
            TaskPlannerServerPlugin.LOGGER.error( e );
          }
        }
      }
      catch( IllegalStateException e )
      {
        // The original exception is not kept; the caller only gets the localized message naming
        // the series extension, which executeTask then passes to handleFailure.
        TaskPlannerServerPlugin.LOGGER.error( String.format(
                "Missing task component: series '%s'. The providing plugin may be deactivated.",
                series.getExtensionName() ) );
        throw new IllegalStateException(
                TaskPlannerServerPlugin.MSG.getMsg( "error.execution.seriesNotExists", series.getExtensionName() ) );
      }
    }

    /**
     * Executes all jobs and then the result actions.
     *
     * The progress needs to be manually set to 100 percent
     *
     * @param variables map of variables if a series is used. Will be added to the default task parameters. Otherwise null
     * @return false if the execution was stopped, otherwise true
     * @throws Exception if a job fails
     */
    private boolean executeJobs( @Nullable Map<String, String> variables ) throws Exception
    {
      // Put the variables from the series in the properties. The variables of the series will overwrite the values of the default parameter.
      Map<String, String> effectiveProperties;
      // Chooses the merge without copying when one side is null; if both are null the jobs get
      // null properties.
      if( properties == null )
      {
        effectiveProperties = variables;
      }
      else if( variables == null )
      {
        effectiveProperties = properties;
      }
      else
      {
        // The copy keeps the shared defaults unchanged across series items; defaults {a=1, b=2}
        // with variables {b=3} give {a=1, b=3}.
        effectiveProperties = new HashMap<>( properties );
        effectiveProperties.putAll( variables );
      }

      // Collects every job result so the finally block can clean them up on normal return, stop or
      // exception.
      List<JobResultContainer> jobResults = new ArrayList<JobResultContainer>();
      try
      {
        List<JobResultContainer> processableResults = new ArrayList<>();
        int successes = 0;

        // All jobs are created before the first one runs, so a missing, unavailable or unsupported
        // job factory aborts the whole run with no job executed.
        List<com.inet.taskplanner.server.api.job.Job> jobs = createJobs( jobDefinitions, effectiveProperties );
        for( int i = 0; i < jobs.size(); i++ )
        {
          currentJob = jobs.get( i );
          try
          {
            // Stop is checked before and after each job; returning false makes executeSeries stop
            // iterating.
            if( stopRequested() )
            {
              return false;
            }
            reportProgress( i, 0, 0, 0 );
            final int position = i;
            // The job reports its own percentage, mapped into the overall progress at its position
            // in the list.
            JobResultContainer container = currentJob.execute( jobProgress -> {
              reportProgress( position, jobProgress, 0, 0 );
            } );
            if( stopRequested() )
            {
              return false;
            }

            jobResults.add( container );
            // Only processable containers count as successes; successes and the job count decide
            // below whether each result action qualifies.
            if( container.areResultsProcessable() )
            {
              successes++;
              processableResults.add( container );
            }
          }
          finally
          {
            currentJob = null;
          }
        }

        // Executing result actions
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        int j = 0;
        for( ResultActionDefinition resultActionDefinition : resultActionDefinitions )
        {
          // Passing the job count as the job index marks all jobs as finished in the progress
          // formula.
          reportProgress( jobDefinitions.size(), 0, j, 0 );
          if( stopRequested() )
          {
            return false;
          }

          ResultActionFactory<?> resultActionFactory = null;
          try
          {
            // Unlike jobs, a missing, unavailable or unsupported result action only adds a message
            // and skips that action; the remaining actions still run.
            resultActionFactory = pluginManager
                    .getSingleInstanceByName( ResultActionFactory.class, resultActionDefinition.getExtensionName(),
                                              false );
            if( !resultActionFactory.isAvailable() )
            {
              addMessage( TaskPlannerServerPlugin.MSG
                                  .getMsg( "error.execution.resultHandlerNotAvailable",
                                           factoryDisplayName( resultActionFactory ),
                                           getCurrentUserName() ) );
              continue;
            }
            if( systemTask && !resultActionFactory.isSupportedForSystemTasks() )
            {
              addMessage( TaskPlannerServerPlugin.MSG.getMsg( "error.systemTask.componentNotSupported",
                                                              factoryDisplayName( resultActionFactory ) ) );
              continue;
            }
          }
          catch( IllegalStateException e )
          {
            TaskPlannerServerPlugin.LOGGER.error( String.format(
                    "Missing task component: action '%s'. The providing plugin may be deactivated.",
                    resultActionDefinition.getExtensionName() ) );
            addMessage( TaskPlannerServerPlugin.MSG
                                .getMsg( "error.execution.resultHandlerNotExists",
                                         resultActionDefinition.getExtensionName() ) );
            continue;
          }

          ExecutionQualification execQualification = resultActionDefinition.getExecutionQualification();
          // With no jobs the qualification check is skipped and every available action proceeds; a
          // skipped action's extension name is recorded in the task state.
          if( !jobs.isEmpty() && !execQualification.mustHandleResults( successes, jobs.size() ) )
          {
            taskState.getSkippedResultActions().add( resultActionDefinition.getExtensionName() );
            TaskPlannerServerPlugin.LOGGER.debug( String.format(
                    "Do not execute Action %s because qualification does not apply",
                    resultActionDefinition.getExtensionName() ) );
            continue;
          }

          List<ResultFlavor> supportedFlavors = resultActionFactory.getSupportedFlavors( resultActionDefinition );

          // select the results depending on the execution qualification
          List<JobResultContainer> resultActionResults;
          // AT_LEAST_ONE_CONDITION_IS_FULFILLED works only on processable results; every other
          // qualification gets all job results.
          switch( execQualification )
          {
            case AT_LEAST_ONE_CONDITION_IS_FULFILLED:
              resultActionResults = processableResults;
              break;
            default:
              resultActionResults = jobResults;
              break;
          }

          // Keeps a result when it shares at least one flavor with the action; with a null flavor
          // list nothing passes.
          Predicate<JobResultContainer> filterMethod = ( r ) -> {
            return supportedFlavors != null && containsAny( supportedFlavors, r.getFlavors() );
          };

          //filter the results
          List<JobResultContainer> filteredResults = resultActionResults
                  .stream()
                  .filter( filterMethod )
                  .collect( Collectors.toList() );

          // if no results are left
          if( filteredResults.isEmpty() && !supportedFlavors.contains( ResultFlavor.NONE ) )
          {
            TaskPlannerServerPlugin.LOGGER.debug( String.format(
                    "The action %s is not executed because no matching results are available for the supported flavors.",
                    resultActionDefinition.getExtensionName() ) );
            continue;
          }

          // create the handler
          try
          {
            // Placeholders are resolved on a copy and only the loop variable is reassigned, so the
            // stored definition list stays unchanged for the next series item.
            if( resultActionFactory.isAutoResolvePlaceholders() )
            {
              resultActionDefinition = resolvePlaceholders( resultActionFactory, resultActionDefinition,
                                                            resultActionResults, this.taskID );
            }
            // Creation errors are logged, recorded as a message and skip this action instead of
            // failing the task.
            currentResultAction = resultActionFactory.createFrom( resultActionDefinition, effectiveProperties, this.taskID );
          }
          catch( RuntimeException e )
          {
            TaskPlannerServerPlugin.LOGGER.error( e );
            String message = String.format( "ResultAction %s threw exception. Action is skipped. %s",
                                            resultActionDefinition.getExtensionName(),
                                            StringFunctions.getUserFriendlyErrorMessage( e ) );
            addMessage( message );
            continue;
          }

          // execute it
          try
          {
            // Failures of the action itself are collected, not thrown, so later actions still run;
            // in series mode the logged text also carries the effective properties.
            currentResultAction.executeAction( resultActionResults, jobProgress -> {
              reportProgress( jobDefinitions.size(), 0, j, jobProgress );
            } );
          }
          catch( Throwable e )
          {
            String errorMessage = TaskPlannerServerPlugin.MSG
                    .getMsg( "error.execution.resulthandler",
                             factoryDisplayName( resultActionFactory ), StringFunctions.getUserFriendlyErrorMessage( e ) );
            if( variables != null )
            {
              // series execution.
              logFailure( e, new TaskExecutionException( TaskPlannerCodes.SeriesExecutionError, e, errorMessage,
                                                         effectiveProperties.toString() ).getMessage() );
              addMessage( new TaskExecutionException( TaskPlannerCodes.SeriesExecutionErrorShort, e, errorMessage )
                                  .getMessage() );
            }
            else
            {
              logFailure( e, errorMessage );
              addMessage( errorMessage );
            }
          }
        }
      }
      finally
      {
        // Runs after the actions so every collected result is still usable by them and is released
        // even when a stop or exception ends the run early.
        for( JobResultContainer jobResultContainer : jobResults )
        {
          // release the job results
          jobResultContainer.cleanup();
        }
      }
      return true;
    }

    /**
     * Errors that are TaskExecutionExceptions caused by a HasErrorCode are logged as a warning
     * with the stack trace only at debug level; all others are logged as errors.
     */
    private void logFailure( Throwable e, String message )
    {
      if( isTaskError( e ) )
      {
        // warn only
        TaskPlannerServerPlugin.LOGGER.warn( message );
        TaskPlannerServerPlugin.LOGGER.debug( e );
      }
      else
      {
        TaskPlannerServerPlugin.LOGGER.error( e );
      }
    }

    private boolean isTaskError( Throwable e )
    {
      return e instanceof TaskExecutionException && e.getCause() instanceof HasErrorCode;
    }

    /**
     * Resolve the placeholders in the {@link ResultActionDefinition#getProperties()}.
     *
     * @param resultActionFactory  the factory
     * @param resultActionDef      the action definition
     * @param jobResultContainers  all existing {@link JobResultContainer JobResultContainers}
     * @param taskId               the id of the task
     * @return a {@link ResultActionDefinition} with resolved placeholders
     */
    private ResultActionDefinition resolvePlaceholders( @Nonnull ResultActionFactory<?> resultActionFactory,
                                                        @Nonnull ResultActionDefinition resultActionDef,
                                                        @Nonnull List<JobResultContainer> jobResultContainers,
                                                        @Nullable GUID taskId )
    {
      // Works on a copy so patched values never leak into the original definition.
      ResultActionDefinition newResultActionDef = resultActionDef.copyDefinition();
      ResultActionInfo information = resultActionFactory.getInformation( taskId );
      if( information != null )
      {
        Map<String, String> properties = newResultActionDef.getProperties();
        // For every field the factory describes, the property is replaced by its patched value; a
        // field without a stored property gets the patch of a null value.
        information.getFields().stream().forEach( f -> {
          properties.put( f.getKey(),
                          f.patchResultPlaceholderInValue( properties.get( f.getKey() ), jobResultContainers ) );
        } );
      }

      return newResultActionDef;
    }

    /**
     * True when any element of searchIn is also in searchFor; an empty searchIn yields false.
     */
    private boolean containsAny( List<?> searchIn, List<?> searchFor )
    {
      return searchIn.stream().anyMatch( f -> searchFor.contains( f ) );
    }

    /**
     * Always throws: Exceptions and Errors are rethrown unchanged, any other Throwable is wrapped
     * in a RuntimeException.
     */
    private void handleFailure( Throwable e ) throws Exception, Error
    {
      String msg;
      // A cancelled dependant job gets a fixed English text; all other failures use the localized
      // job error with a user-friendly message.
      if( e instanceof CancellationException )
      {
        msg = String.format( "Task %s was terminated since a dependant job was cancelled manually.", taskName );
      }
      else
      {
        msg = TaskPlannerServerPlugin.MSG
                .getMsg( "error.execution.job", StringFunctions.getUserFriendlyErrorMessage( e ) );
      }

      taskState.getErrors().add( msg );

      if( e instanceof Exception )
      {
        throw (Exception)e;
      }
      if( e instanceof Error )
      {
        throw (Error)e;
      }
      throw new RuntimeException( e );
    }

    /**
     * @param job current job
     * @param jobProgress current job progress
     * @param resultAction current result action
     * @param resultActionProgress current result action progress
     */
    private void reportProgress( int job, int jobProgress, int resultAction, int resultActionProgress )
    {
      int totalJobs = jobDefinitions.size();
      int totalResultAction = resultActionDefinitions.size();

      // Without a series the progress is a weighted ratio with 10 units per job and 1 per result
      // action; with 2 jobs and 1 action, job index 1 at 50 percent gives 15 / 21, about 0.71,
      // shown as 71.
      if( series == null )
      {
        // serial tasks contain a jobDefinitions for each series execution.Therefore its impossible to calculate
        // the progress of the whole task execution by calculating the ratio of the execution progresses.
        // A grow factor is set
        final int jobPercent = 10;
        final int actionPercent = 1;

        progress = ( job + jobProgress / 100.0 ) * jobPercent + ( resultAction + resultActionProgress / 100.0 ) * actionPercent;
        progress /= totalJobs * jobPercent + totalResultAction * actionPercent;
      }
      else
      {
        // a fixpoint algorithm to fake a progress up to 100%
        progress += ( 1 - progress ) * 0.01;
      }

      // The cast truncates, so 0.719 becomes 71, not 72.
      int prog = (int)( progress * 100 );
      taskState.setProgress( prog );
      getProgressUpdater().updateProgress( prog );
      if( progressListener != null )
      {
        progressListener.progressUpdate( prog );
      }
    }

    /**
     * Creates the jobs.
     * @param jobDefinitions the definition
     * @param variablesAndDefaultProperties the properties
     * @return a list of jobs
     */
    private List<com.inet.taskplanner.server.api.job.Job> createJobs(
                                                                      List<JobDefinition> jobDefinitions,
                                                                      @Nullable Map<String, String> variablesAndDefaultProperties )
    {
      ServerPluginManager pluginManager = ServerPluginManager.getInstance();
      List<com.inet.taskplanner.server.api.job.Job> result = new ArrayList<>();
      for( JobDefinition jobDefinition : jobDefinitions )
      {
        JobFactory<?> factory;
        try
        {
          factory = pluginManager
                  .getSingleInstanceByName( JobFactory.class, jobDefinition.getExtensionName(), false );
        }
        catch( IllegalStateException e )
        {
          // A missing job factory is logged with its extension name and rethrown as a localized
          // error, failing the whole run.
          TaskPlannerServerPlugin.LOGGER.error( String.format(
                  "Missing task component: job '%s'. The providing plugin may be deactivated.",
                  jobDefinition.getExtensionName() ) );
          throw new IllegalStateException(
                  TaskPlannerServerPlugin.MSG.getMsg( "error.execution.jobNotExists", jobDefinition.getExtensionName() ) );
        }

        if( !factory.isAvailable() )
        {
          throw new IllegalStateException(
                  TaskPlannerServerPlugin.MSG.getMsg( "error.execution.jobNotAvailable",
                                                      factoryDisplayName( factory ),
                                                      getCurrentUserName() ) );
        }
        if( systemTask && !factory.isSupportedForSystemTasks() )
        {
          throw new IllegalStateException(
                  TaskPlannerServerPlugin.MSG.getMsg( "error.systemTask.componentNotSupported",
                                                      factoryDisplayName( factory ) ) );
        }

        result.add( factory.createFrom( jobDefinition, variablesAndDefaultProperties, this.taskID ) );
      }
      return result;
    }

    /**
     * Uses the display name from the factory's information for a null task id, falling back to the
     * extension name when there is none.
     */
    private <T extends AbstractInfo> String factoryDisplayName( AbstractFactory<?, ?, T, ?> factory )
    {
      T information = factory.getInformation( null );
      return information == null ? factory.getExtensionName() : information.getDisplayName();
    }

    @Override
    public void terminate( TerminatedBy terminatedBy )
    {
      try
      {
        // Falls back to the terminator type name when no user name is known.
        Runnable messageUpdate = () -> {
          String username = terminatedBy.getUsername() != null ? terminatedBy.getUsername() : terminatedBy.getType().name();
          String message = String.format( "Task %s was terminated by %s", taskName, username );
          taskState.getErrors().add( message );
        };

        // Chains the message in front of any existing callback so it is recorded before the
        // callback runs in executeTask's finally block.
        if( this.completionCallback != null )
        {
          Runnable finalCompletionCallback = this.completionCallback;
          this.completionCallback = () -> {
            messageUpdate.run();
            finalCompletionCallback.run();
          };
        }
        else
        {
          this.completionCallback = messageUpdate;
        }

        // An InterruptedException from the inherited stop is rethrown unchecked.
        stop();
      }
      catch( InterruptedException e )
      {
        throw new IllegalStateException( e );
      }
    }

    @Override
    protected void sendStopSignal()
    {
      // Each field is read once into a local so a concurrent reset to null between the check and
      // the call cannot cause a NullPointerException.
      com.inet.taskplanner.server.api.job.Job job = currentJob;
      if( job != null )
      {
        job.stopRequested();
      }
      ResultAction resultAction = currentResultAction;
      if( resultAction != null )
      {
        resultAction.stopRequested();
      }
    }

    /**
     * Fixed figures reported to the job framework: 1024 * 1024 = 1048576 here and for memorySize,
     * 0 object handles and 1 for estimatedMemory, whatever the task contains.
     */
    @Override
    public long swapSize()
    {
      return 1024 * 1024;
    }

    @Override
    public long objectHandles()
    {
      return 0;
    }

    @Override
    public String name()
    {
      return taskName;
    }

    @Override
    public long memorySize()
    {
      return 1024 * 1024;
    }

    @Override
    public RunnableSession getSession()
    {
      return session;
    }

    @Override
    public int estimatedMemory()
    {
      return 1;
    }

    @Override
    public String jobType()
    {
      return TaskPlannerServerPlugin.MSG.getMsg( "job.typename" );
    }

    /**
     * Entry point the job framework invokes; it delegates to executeTask.
     */
    @Override
    public Object call0() throws Exception
    {
      return executeTask();
    }

  }
}
