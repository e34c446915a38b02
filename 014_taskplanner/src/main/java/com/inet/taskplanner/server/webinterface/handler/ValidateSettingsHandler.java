/*
 * Checks one part of a task being edited, which may be a trigger, job, job condition, result
 * action or series, against the factory registered under the request's id. The task must exist,
 * and every check runs under a user account scope for the task's owner. Each case builds a
 * definition from the request's properties and calls the factory's validate method. A
 * ValidationException is logged at debug level and rethrown as a ClientMessageException carrying
 * its message. Success returns null, and an unknown type is refused with a message.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.TaskDescriptions;
import com.inet.taskplanner.server.webinterface.data.SerieDescription;
import com.inet.taskplanner.server.webinterface.data.ValidateSettingsRequest;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 *
 * Validates a given settings
 */
public class ValidateSettingsHandler extends TaskPlannerServiceMethod<ValidateSettingsRequest, Void> {

    @Override
    public String getMethodName() {
        return "taskplanner.validatesettings";
    }

    @Override
    public Void handle( TaskPlannerForUsers taskPlannerForUser, ValidateSettingsRequest request )
                    throws ClientMessageException {
        GUID taskID = GUID.valueOf( request.getTaskid() );
        // The task is checked for existence before any factory lookup, so a bad task id fails with
        // "task does not exist" whatever the type.
        TaskExecution taskExec = taskPlannerForUser.getTaskExecution( taskID );
        if( taskExec == null ) {
            throw new ClientMessageException( TaskPlannerServerPlugin.MSG.getMsg( "error.taskdoesnotexist" ) );
        }
        // The scope is opened for the task's owner rather than the caller, and try-with-resources
        // closes it on every exit, including the rethrown client messages.
        try(    UserAccountScope temp = UserAccountScope.create( taskExec.getOwnerId() ) ) {
            switch( request.getType() ) {
            case "trigger":
                TriggerFactory trigger = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, request.getId(), false );
                // Trigger properties are converted from client time to server time, the same as
                // when saving and updating.
                TriggerDefinition triggerDef = new TriggerDefinition( request.getId(),
                                                                      TaskDescriptions.convertClientToServerTime( request.getProperties() ) );
                try {
                    trigger.validate(triggerDef, taskID);
                } catch(ValidationException e) {
                    TaskPlannerServerPlugin.LOGGER.debug( e );
                    throw new ClientMessageException( e.getMessage() );
                }
                break;
            case "job":
                JobFactory job = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, request.getId(), false );
                JobDefinition jobDef = new JobDefinition( request.getId(), request.getProperties() );
                // Unlike saving, a condition is always attached here, built from whatever
                // condition properties the request holds.
                jobDef.setCondition( new ConditionDefinition( request.getConditionProperties() ) );

                try {
                    SeriesDefinition series = null;
                    SerieDescription serie = request.getSerie();
                    // The series is optional; without one, null is passed to the factory.
                    if( serie != null ) {
                        series = new SeriesDefinition( serie.getId(), serie.getProperties() );
                    }
                    job.validate( jobDef, series, taskID );
                } catch( ValidationException e ) {
                    TaskPlannerServerPlugin.LOGGER.debug( e );
                    throw new ClientMessageException( e.getMessage() );
                }
                break;
            case "result":
                ResultActionFactory result = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, request.getId(), false );
                ResultActionDefinition resultDef = new ResultActionDefinition( request.getId(), request.getProperties() );
                try {
                    SeriesDefinition series = null;
                    SerieDescription serie = request.getSerie();
                    if( serie != null ) {
                        series = new SeriesDefinition( serie.getId(), serie.getProperties() );
                    }
                    result.validate( resultDef, series, taskID );
                } catch( ValidationException e ) {
                    TaskPlannerServerPlugin.LOGGER.debug( e );
                    throw new ClientMessageException( e.getMessage() );
                }
                break;
            case "condition":
                // This case reuses the job and jobDef variables declared in the job case, builds
                // the same definition, and then calls validateCondition instead of validate.
                job = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, request.getId(), false );
                jobDef = new JobDefinition( request.getId(), request.getProperties() );
                jobDef.setCondition( new ConditionDefinition( request.getConditionProperties() ) );

                try {
                    SeriesDefinition series = null;
                    SerieDescription serie = request.getSerie();
                    if( serie != null ) {
                        series = new SeriesDefinition( serie.getId(), serie.getProperties() );
                    }
                    job.validateCondition( jobDef, series, taskID );
                } catch( ValidationException e ) {
                    TaskPlannerServerPlugin.LOGGER.debug( e );
                    throw new ClientMessageException( e.getMessage() );
                }
                break;
            case "serie":
                SeriesFactory seriesFactory = ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class, request.getId(), false );
                // A series is validated on its own, with only its definition and the task id.
                SeriesDefinition seriesDef = new SeriesDefinition( request.getId(), request.getProperties() );
                try {
                    seriesFactory.validate( seriesDef, taskID );
                } catch( ValidationException e ) {
                    TaskPlannerServerPlugin.LOGGER.debug( e );
                    throw new ClientMessageException( e.getMessage() );
                }
                break;
            default:
                // Any type outside the five cases is rejected with a message naming it.
                throw new ClientMessageException( "No validation possible for type '" + request.getType() + "'" );
            }
        }

        return null;
    }
}
