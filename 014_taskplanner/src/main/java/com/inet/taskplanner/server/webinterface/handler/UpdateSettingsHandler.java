/*
 * Recomputes the settings of one trigger, job, result action or series while a task is being
 * edited. The request type chooses which kind of factory is looked up under the request's id. A
 * definition is built from the submitted properties and passed with the task id to that factory's
 * updateValues. The result is wrapped with the request id, so the client can match each reply to
 * the request that caused it.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.TaskDescriptions;
import com.inet.taskplanner.server.webinterface.data.UpdateSettingsRequest;
import com.inet.taskplanner.server.webinterface.data.UpdateSettingsResponse;

/**
 * Returns updated settings for a setting
 */
public class UpdateSettingsHandler extends TaskPlannerServiceMethod<UpdateSettingsRequest, UpdateSettingsResponse> {

    @Override
    public String getMethodName() {
        return "taskplanner.updatesettings";
    }

    @Override
    public UpdateSettingsResponse handle( TaskPlannerForUsers taskPlannerForUser, UpdateSettingsRequest request )
                    throws ClientMessageException {
        // The task id is parsed before the switch, so every type receives it.
        GUID taskID = GUID.valueOf( request.getTaskid() );
        switch( request.getType() ) {
        case "trigger":
            TriggerFactory trigger = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, request.getId(), false );
            // As when saving, trigger properties are converted from client time to server time
            // before the factory sees them.
            TriggerDefinition triggerDef = new TriggerDefinition( request.getId(),
                                                                  TaskDescriptions.convertClientToServerTime( request.getProperties() ) );
            return new UpdateSettingsResponse( request.getRequestID(), trigger.updateValues( triggerDef, taskID ) );
        case "job":
            JobFactory job = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, request.getId(), false );
            JobDefinition jobDef = new JobDefinition( request.getId(), request.getProperties() );
            SeriesDefinition series = null;
            // The task's series is passed along only when both its id and its properties were
            // sent; otherwise the factory gets null.
            if( null != request.getSeriesId() && null != request.getSeriesProperties() ) {
                series = new SeriesDefinition( request.getSeriesId(), request.getSeriesProperties() );
            }
            return new UpdateSettingsResponse( request.getRequestID(), job.updateValues( jobDef, series, taskID ) );
        case "result":
            ResultActionFactory result = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, request.getId(), false );
            ResultActionDefinition resultDef = new ResultActionDefinition( request.getId(), request.getProperties() );
            // The series variable from the job case shares the switch scope, so it is reset to
            // null here before it is reused.
            series = null;
            if( null != request.getSeriesId() && null != request.getSeriesProperties() ) {
                series = new SeriesDefinition( request.getSeriesId(), request.getSeriesProperties() );
            }
            return new UpdateSettingsResponse( request.getRequestID(), result.updateValues( resultDef, series, taskID ) );
        case "serie":
            SeriesFactory seriesFactory = ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class, request.getId(), false );
            SeriesDefinition seriesDef = new SeriesDefinition( request.getId(), request.getProperties() );
            // Series get no extra series argument, only their own definition and the task id.
            return new UpdateSettingsResponse( request.getRequestID(), seriesFactory.updateValues( seriesDef, taskID ) );

        // An unrecognized type is not an error and leads to a null response.
        default:
            break;
        }

        return null;
    }

}
