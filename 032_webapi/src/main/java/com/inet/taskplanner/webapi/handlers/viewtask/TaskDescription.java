/*
 * Builds the JSON view of one task and turns an edited view back into a TaskDefinition. `from`
 * joins the stored definition (name, description, activation, series, triggers, jobs, result
 * actions) with execution data (task id, owner, last modification, history) and the computed next
 * execution time. Each part is mapped through its own description class. `toTask` rebuilds the
 * definition from name, description, activation, series, triggers, jobs and result actions, and
 * each part is checked by its factory. Owner, last modification, next execution and history are
 * written by `from` but never read by `toTask`.
 */
package com.inet.taskplanner.webapi.handlers.viewtask;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.internalapi.NextExecutionTimeChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Description of a task with all important properties.
 */
@JsonData
public class TaskDescription {

    private String id;

    private String name;

    private String description;

    private GUID ownerId;

    private boolean active;

    private long lastmodified;

    private SeriesDescription series;

    private long nextexecution;

    private List<TriggerDescription> triggers;

    private List<JobDescription> jobs;

    private List<ResultActionDescription> resultactions;

    private List<HistoryDescription> history;

    private TaskDescription() {
        // for json creation
    }


    /**
     * Constructs a TaskDescription for the given TaskDefinition.
     *
     * @param definition to construct description of
     * @param execution is required to get history and last modification time
     * @return TaskDescription from the given parameter, never null
     */
    public static TaskDescription from( TaskDefinition definition, TaskExecution execution ) {
        TaskDescription desc = new TaskDescription();
        // The id is taken from the execution and kept as text; `getTaskId` parses it back into a
        // GUID for `toTask`.
        desc.id = execution.getTaskID().toString();
        desc.name = definition.getName();
        desc.description = definition.getDescription();
        desc.ownerId = execution.getOwnerId();
        desc.active = definition.isActivated();
        desc.lastmodified = execution.getLastModified();
        // A task without a series gets a null series here, and `toTask` passes null back through
        // `SeriesDescription.toSeries`.
        desc.series = definition.getSeries() == null ? null : SeriesDescription.from( definition.getSeries() );
        desc.nextexecution = NextExecutionTimeChecker.getNextExecution( definition ).getTimestamp();
        desc.triggers = definition.getTriggers().stream()
                                  .map( def -> TriggerDescription.from( def ) )
                                  .collect( Collectors.toList() );
        desc.jobs = definition.getJobs().stream()
                              .map( def -> JobDescription.from( def ) )
                              .collect( Collectors.toList() );
        desc.resultactions = definition.getResultActions().stream()
                                       .map( def -> ResultActionDescription.from( def ) )
                                       .collect( Collectors.toList() );
        // The helper returns an empty list when there is no history, so the history field is never
        // null for a described task.
        desc.history = createDescriptionsOf( execution.getExecutionHistory() );
        return desc;
    }

    private static List<HistoryDescription> createDescriptionsOf( ExecutionHistory history ) {
        // Either the history or its list of last executions may be null, and both cases give an
        // empty list.
        if( history != null && history.getLastExecutions() != null ) {
            return history.getLastExecutions().stream()
                          .map( entry -> HistoryDescription.from( entry ) )
                          .collect( Collectors.toList() );
        }
        return new ArrayList<>();
    }


    /**
     * Constructs a TaskDefinition from the given TaskDescription.
     *
     * @param taskDescription to construct TaskDefinition for
     * @return TaskDefinition returned from the given TaskDescription
     */
    public static TaskDefinition toTask( TaskDescription taskDescription ) {
        // A name or description missing from the JSON becomes an empty string instead of null.
        TaskDefinition definition = new TaskDefinition( nonNullString( taskDescription.name ) );
        definition.setDescription( nonNullString( taskDescription.description ) );
        definition.setActivated( taskDescription.active );
        // The series must be set before jobs and result actions, because those are validated
        // against `definition.getSeries()`. Moving this line down would validate them with no
        // series.
        definition.setSeries( SeriesDescription.toSeries( taskDescription.series ) );

        // A null list skips that section. Any element that throws a ClientMessageException stops
        // the whole conversion, and no definition is returned.
        if( taskDescription.triggers != null ) {
            for( TriggerDescription description : taskDescription.triggers ) {
                // `getTaskId` is re-parsed for each element; when the description has no id, null
                // is passed as the task id to every factory.
                definition.addTrigger( TriggerDescription.toTrigger( description, taskDescription.getTaskId() ) );
            }
        }
        if( taskDescription.jobs != null ) {
            for( JobDescription description : taskDescription.jobs ) {
                definition.addJob( JobDescription.toJobDefinition( description,
                                                                   taskDescription.getTaskId(),
                                                                   definition.getSeries() ) );
            }
        }
        if( taskDescription.resultactions != null ) {
            for( ResultActionDescription description : taskDescription.resultactions ) {
                definition.addResultAction( ResultActionDescription.toResultActionDefinition( description,
                                                                                              taskDescription.getTaskId(),
                                                                                              definition.getSeries() ) );
            }
        }

        return definition;
    }

    private static String nonNullString( String input ) {
        return input == null ? "" : input;
    }

    /**
     * @return taskId as GUID object or null
     */
    public GUID getTaskId() {
        return id == null ? null : GUID.valueOf( id );
    }

    /**
     * @return owner id as GUID object
     */
    public GUID getOwnerId() {
        return ownerId;
    }
}
