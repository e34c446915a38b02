/*
 * Returns the input fields of one task element for a given task: a trigger, job, result action,
 * series, or a job's condition. The task's execution is looked up first to find its owner. The
 * matching factory is then resolved and queried inside a user account scope for that owner, so the
 * fields are built in the owner's context. An unknown task and an unknown element are both
 * reported as client messages.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractFactory;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.LoadFieldsRequest;
import com.inet.taskplanner.server.webinterface.data.LoadFieldsResponse;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Load fields of an element.
 */
public class LoadFieldsHandler extends TaskPlannerServiceMethod<LoadFieldsRequest, LoadFieldsResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "taskplanner.loadfields";
    }

    /**
     * Loads the fields of a trigger, job, result action, series or condition in the scope of the task owner.
     */
    @Override
    public LoadFieldsResponse handle(TaskPlannerForUsers taskPlanner, LoadFieldsRequest input)
            throws ClientMessageException {
        TaskExecution exec = taskPlanner.getTaskExecution(GUID.valueOf(input.getTaskId()));
        // Without an execution there is no owner to switch to, so the request is rejected before
        // any factory is touched.
        if (exec == null) {
            throw new ClientMessageException(TaskPlannerServerPlugin.MSG.getMsg("error.taskdoesnotexist"));
        }
        GUID taskOwner = exec.getOwnerId();

        // Try-with-resources closes the scope before the catch clause below runs, so the error
        // message is built outside the owner's scope.
        try (UserAccountScope scope = UserAccountScope.create(taskOwner)) {
            AbstractFactory<?, ?, ?, ?> factory = null;
            switch (input.getType()) {
                case trigger:
                    factory = ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class,
                            input.getId(), false);
                    break;
                case job:
                    factory = ServerPluginManager.getInstance().getSingleInstanceByName(JobFactory.class,
                            input.getId(), false);
                    break;
                case result:
                    factory = ServerPluginManager.getInstance().getSingleInstanceByName(ResultActionFactory.class,
                            input.getId(), false);
                    break;
                case serie:
                    factory = ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class,
                            input.getId(), false);
                    break;
                // Conditions have no factory of their own. The id names the job whose condition is
                // wanted, so the job factory is looked up.
                case condition:
                    factory = ServerPluginManager.getInstance().getSingleInstanceByName(JobFactory.class,
                            input.getId(), false);
                    break;
            }
            // This stays null when the factory lookup gave null or the job has no condition info,
            // and that null is then returned as the response.
            LoadFieldsResponse loadFieldsResponse = null;
            if (factory != null) {
                if (input.getType() == LoadFieldsRequest.Kind.condition) {
                    // For a condition, the job information is cast to JobInfo so its condition
                    // info, rather than the job's own fields, can be reached.
                    JobInfo jobInfo = (JobInfo) factory.getInformation(GUID.valueOf(input.getTaskId()));
                    ConditionInfo conditionInfo = jobInfo.getConditionInfo();
                    if (conditionInfo != null) {
                        loadFieldsResponse = new LoadFieldsResponse(conditionInfo.getFields());
                    }
                } else {
                    AbstractInfo info = factory.getInformation(GUID.valueOf(input.getTaskId()));
                    loadFieldsResponse = new LoadFieldsResponse(info.getFields());
                }
            }
            return loadFieldsResponse;
        }  catch (IllegalStateException e) {
            throw new ClientMessageException(TaskPlannerServerPlugin.MSG.getMsg("error.entrydoesnotexist", input.getId()));
        }
    }

}
