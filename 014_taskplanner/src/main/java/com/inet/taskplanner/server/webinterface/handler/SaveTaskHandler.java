/*
 * Turns a client task description into a server task definition and either adds it as a new task
 * or replaces an existing one, answering with the task's id. handle rejects a missing name, copies
 * the plain fields, and then rebuilds the series, the triggers, the jobs with their optional
 * conditions and the result actions, carrying any client-supplied uid over as a GUID. The series
 * must match a SeriesFactory registered under its id, and that factory's keys are cached on the
 * series definition. The current user's TaskGroupCache entry is invalidated before the task is
 * stored.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.TaskDescriptions;
import com.inet.taskplanner.server.webinterface.data.JobDescription;
import com.inet.taskplanner.server.webinterface.data.ResultActionDescription;
import com.inet.taskplanner.server.webinterface.data.SaveTaskRequest;
import com.inet.taskplanner.server.webinterface.data.SaveTaskResponse;
import com.inet.taskplanner.server.webinterface.data.SerieDescription;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.data.TriggerDescription;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Saves a given task.
 */
public class SaveTaskHandler extends TaskPlannerServiceMethod<SaveTaskRequest, SaveTaskResponse> {

    @Override
    public String getMethodName() {
        return "taskplanner.savetask";
    }

    @Override
    public SaveTaskResponse handle( TaskPlannerForUsers taskPlannerForUser, SaveTaskRequest request )
                    throws ClientMessageException {
        TaskDescription task = request.getTask();
        // Only null and the empty string are rejected, so the check runs before anything is built;
        // a name of spaces passes.
        if( task.getName() == null || task.getName().isEmpty() ) {
            throw new ClientMessageException( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.error.savetask.noname" ) );
        }
        TaskDefinition taskDef = new TaskDefinition( task.getName() );
        taskDef.setDescription( task.getDescription() );
        taskDef.setActivated( task.isActive() );
        taskDef.setSystemTask( task.isSystemTask() );
        taskDef.setGroup( task.getGroup() );
        if( task.getSerie() != null ) {
            SerieDescription serie = task.getSerie();
            SeriesDefinition series = new SeriesDefinition( serie.getId(), serie.getProperties() );
            // A uid is set only when the client sent one, and the same rule repeats for triggers,
            // jobs and result actions.
            if( null != serie.getUid() ) {
                series.setUid( GUID.valueOf( serie.getUid() ) );
            }
            // The factory is looked up by the series id; if none is registered, the whole save
            // stops with a message naming that id, so no task is stored with an unknown series
            // type.
            SeriesFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class, serie.getId(), false );
            if( factory == null ) {
                throw new ClientMessageException( "Unknown series: " + serie.getId() );
            }
            // The keys come from the factory applied to the finished series definition, which is
            // why this follows setting the uid.
            series.setCachedKeys( factory.getKeys( series ) );
            taskDef.setSeries( series );
        }
        if( task.getTrigger() != null ) {
            for( TriggerDescription trigger : task.getTrigger() ) {
                // Trigger properties are converted from client time to server time before storing,
                // while job and result properties are taken unchanged.
                TriggerDefinition triggerDef = new TriggerDefinition( trigger.getId(),
                                                                      TaskDescriptions.convertClientToServerTime( trigger.getProperties() ) );
                if( null != trigger.getUid() ) {
                    triggerDef.setUid( GUID.valueOf( trigger.getUid() ) );
                }
                taskDef.addTrigger( triggerDef );
            }
        }
        if( task.getJobs() != null ) {
            for( JobDescription job : task.getJobs() ) {
                JobDefinition jobDef = new JobDefinition( job.getId(), job.getProperties() );
                if( null != job.getUid() ) {
                    jobDef.setUid( GUID.valueOf( job.getUid() ) );
                }
                // A condition is attached only when condition properties were sent, so jobs
                // without them carry no condition.
                if( job.getConditionproperties() != null ) {
                    jobDef.setCondition( new ConditionDefinition( job.getConditionproperties() ) );
                }
                taskDef.addJob( jobDef );
            }
        }
        if( task.getResults() != null ) {
            for( ResultActionDescription result : task.getResults() ) {
                ResultActionDefinition resultDef = new ResultActionDefinition( result.getId(), result.getProperties() );
                if( null != result.getUid() ) {
                    resultDef.setUid( GUID.valueOf( result.getUid() ) );
                }
                // The execution qualification is set only when the client sent one; otherwise the
                // definition keeps its own.
                if( null != result.getExecutionQualification() ) {
                    resultDef.setExecutionQualification( result.getExecutionQualification() );
                }
                taskDef.addResultAction( resultDef );
            }
        }
        GUID currentUserID = UserManager.getInstance().getCurrentUserAccount().getID();
        TaskGroupCache.getInstance().invalidate( currentUserID );
        // Without an id the task is new, and the GUID returned by addTask becomes the response id;
        // with an id, that id is parsed, the stored task is updated, and the same id string is
        // echoed back.
        if( task.getId() == null ) {
            GUID newID = taskPlannerForUser.addTask( taskDef );
            return new SaveTaskResponse( newID.toString() );
        } else {
            taskPlannerForUser.updateTask( GUID.valueOf( task.getId() ), taskDef );
            return new SaveTaskResponse( task.getId() );
        }
    }

}
