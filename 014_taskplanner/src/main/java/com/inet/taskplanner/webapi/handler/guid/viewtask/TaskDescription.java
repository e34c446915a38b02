/*
 * Converts between the server's task objects and a JSON snapshot for the web API. from reads a
 * TaskDefinition and its TaskExecution. It converts each trigger, job and result action through
 * its own description class and derives the status from the execution history. toTask rebuilds a
 * TaskDefinition from the snapshot. It sets the series before converting jobs and result actions,
 * because both read it back from the task. getNonNullTaskId generates an id on its first call and
 * stores it, and getTaskId and toTask then read that stored id.
 */
package com.inet.taskplanner.webapi.handler.guid.viewtask;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.internalapi.NextExecutionTimeChecker;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@JsonData
@Schema( description = "Container for information about a single task." )
public class TaskDescription
{

    @Schema( description = "Unique identifier of the task.", example = "b6nmv97sutmnvhtw8hen0yh7y" )
    private String id;

    @Schema( description = "Name of the task.", example = "Sample Task" )
    private String name;

    @Schema( description = "Description of the task.", example = "This is a sample task." )
    private String description;

    @Schema( description = "Owner ID of the task.", example = "user123" )
    private GUID ownerId;

    @Schema( description = "Indicates if the task is active." )
    private boolean active;

    @Schema( description = "Status of the task." )
    private TaskStatus status;

    @Schema( description = "Timestamp of the last modification." )
    private long lastmodified;

    @Schema( description = "Series description of the task." )
    private SeriesDescription series;

    @Schema( description = "Next execution time of the task." )
    private long nextexecution;

    @Schema( description = "List of triggers associated with the task." )
    private List<TriggerDescription> triggers;

    @Schema( description = "List of jobs associated with the task." )
    private List<JobDescription> jobs;

    @Schema( description = "List of result actions associated with the task." )
    private List<ResultActionDescription> resultactions;

    @Schema( description = "History of the task." )
    private List<HistoryDescription> history;

    @Schema( description = "Indicates if this is a system task (executed with privileged scope)." )
    private boolean systemTask;

    @Schema( description = "Group name for task organization. Groups are single-level only and not translated.", example = "Serienaufgaben" )
    private String group;

    public enum TaskStatus
    {
        INACTIVE,
        UNKNOWN,
        RUNNING,
        COMPLETED,
        FAILURE;

        /**
         * @return {@link TaskStatus} of given task.
         */
        public static @Nonnull TaskStatus determineStatus( @Nonnull TaskDefinition definition,
                                                           @Nonnull TaskExecution execution )
        {
            // Deactivation decides first, so an inactive task reports INACTIVE even when its last
            // run failed or is still in progress.
            if( !definition.isActivated() )
            {
                return INACTIVE;
            }
            List<HistoryEntry> lastExecutions = execution.getExecutionHistory().getLastExecutions();
            if( lastExecutions.isEmpty() )
            {
                return UNKNOWN;
            }
            // Only the final entry of the history list decides the status; earlier entries are
            // ignored.
            HistoryEntry historyEntry = lastExecutions.get( lastExecutions.size() - 1 );
            // Progress below 100 counts as running even if errors are already recorded. For
            // example, progress 60 with two errors gives RUNNING, 100 with no errors gives
            // COMPLETED, and 100 with one error gives FAILURE.
            if( historyEntry.getProgress() < 100 )
            {
                return RUNNING;
            }
            else if( historyEntry.getErrors().size() == 0 )
            {
                return COMPLETED;
            }
            else
            {
                return FAILURE;
            }
        }
    }

    /**
     * Instances are normally built by from, which assigns every field directly instead of going
     * through setters.
     */
    protected TaskDescription()
    {
    }

    /**
     * Create a TaskDescription from a task.
     * 
     * @param task
     *            task to describe
     * @return the new description
     */
    public static @Nonnull TaskDescription from( @Nonnull TaskDefinition task, @Nonnull TaskExecution execution )
    {
        TaskDescription description = new TaskDescription();
        description.id = execution.getTaskID().toString();
        description.name = task.getName();
        description.description = task.getDescription();
        description.ownerId = execution.getOwnerId();
        description.active = task.isActivated();
        description.lastmodified = execution.getLastModified();
        // A task without a series keeps a null series here instead of calling
        // SeriesDescription.from.
        description.series = task.getSeries() != null ? SeriesDescription.from( task.getSeries() ) : null;
        // Only the timestamp of the computed next execution is kept; the checker works from the
        // definition alone.
        description.nextexecution = NextExecutionTimeChecker.getNextExecution( task ).getTimestamp();
        description.systemTask = task.isSystemTask();
        description.triggers = task.getTriggers().stream().map( t -> TriggerDescription.from( t ) )
                                   .collect( Collectors.toList() );
        description.jobs = task.getJobs().stream().map( j -> JobDescription.from( j ) ).collect( Collectors.toList() );
        description.resultactions = task.getResultActions().stream().map( ra -> ResultActionDescription.from( ra ) )
                                        .collect( Collectors.toList() );
        description.history = createDescriptionsOf( execution.getExecutionHistory() );
        // The status depends only on the task and execution passed in, not on fields copied above,
        // so its position in this sequence does not matter.
        description.status = TaskStatus.determineStatus( task, execution );
        description.group = task.getGroup();
        return description;
    }

    /**
     * Returns an empty list when the history or its list is null, so history is never null after
     * from; isEmpty treats that empty list like null.
     */
    private static List<HistoryDescription> createDescriptionsOf( ExecutionHistory history )
    {
        if( history != null && history.getLastExecutions() != null )
        {
            return history.getLastExecutions().stream().map( h -> HistoryDescription.from( h ) )
                          .collect( Collectors.toList() );
        }
        return new ArrayList<>();
    }

    /**
     * Create a task from given TaskDescription.
     */
    public static TaskDefinition toTask( TaskDescription taskDescription )
    {
        // A null name or description becomes an empty string, but the group is passed on unchanged
        // and may be null.
        TaskDefinition task = new TaskDefinition( nonNullString( taskDescription.name ) );
        task.setDescription( nonNullString( taskDescription.description ) );
        task.setActivated( taskDescription.active );
        // The series must be set before the loops below, since jobs and result actions are
        // converted with task.getSeries().
        task.setSeries( SeriesDescription.toSeries( taskDescription.series ) );

        if( taskDescription.triggers != null )
        {
            for( TriggerDescription triggerDescription : taskDescription.triggers )
            {
                // getTaskId parses the stored id again on each iteration; when no id is set, null
                // is passed to every converter.
                task.addTrigger( TriggerDescription.toTrigger( triggerDescription, taskDescription.getTaskId() ) );
            }
        }
        if( taskDescription.jobs != null )
        {
            for( JobDescription jobDescription : taskDescription.jobs )
            {
                task.addJob( JobDescription.toJobDefinition( jobDescription, taskDescription.getTaskId(),
                                                             task.getSeries() ) );
            }
        }
        if( taskDescription.resultactions != null )
        {
            for( ResultActionDescription resultActionDescription : taskDescription.resultactions )
            {
                task.addResultAction( ResultActionDescription.toResultActionDefinition( resultActionDescription,
                                                                                        taskDescription.getTaskId(),
                                                                                        task.getSeries() ) );
            }
        }
        // The id, owner, modification time, next execution, status and history are not copied into
        // the definition; only the settings above are.
        task.setSystemTask( taskDescription.systemTask );
        task.setGroup( taskDescription.group );
        return task;
    }

    private static String nonNullString( String string )
    {
        return string == null ? "" : string;
    }

    /**
     * @return the {@link GUID} of the task
     */
    public GUID getTaskId()
    {
        // Parses the stored string on every call, and a missing id stays null.
        return id == null ? null : GUID.valueOf( id );
    }

    /**
     * A new GUID is generated if there hasn't been one yet.
     * 
     * @return never null
     */
    public GUID getNonNullTaskId()
    {
        // The generated id is stored as a string, so later calls, including getTaskId and toTask,
        // see the same value.
        if( id == null )
        {
            id = GUID.generateNew().toString();
        }
        return getTaskId();
    }

    /**
     * @return the owner id of the task.
     */
    public GUID getOwnerId()
    {
        return ownerId;
    }

    /**
     * Check if the description does not have any contents.
     * 
     * @return true if, and only if, the whole description is empty.
     */
    public boolean isEmpty()
    {
        // Every condition must hold, and empty collections count the same as null. The active,
        // systemTask, lastmodified and nextexecution fields are not checked, so a description with
        // only active set to true still counts as empty.
        return StringFunctions.isEmpty( name )
               && StringFunctions.isEmpty( id )
               && StringFunctions.isEmpty( description )
               && StringFunctions.isEmpty( group )
               && ownerId == null
               && series == null
               && status == null
               && ( triggers == null || triggers.isEmpty() )
               && ( jobs == null || jobs.isEmpty() )
               && ( resultactions == null || resultactions.isEmpty() )
               && ( history == null || history.isEmpty() );
    }
}
