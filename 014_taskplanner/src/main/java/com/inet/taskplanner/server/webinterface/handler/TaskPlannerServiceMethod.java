package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Base ServiceMethod with TaskPlannerForUsers is instance.
 */
public abstract class TaskPlannerServiceMethod<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        // Every task planner handler shares this method type; TaskIconHandler extends
        // ServiceMethod directly and returns 2.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OUTPUT invoke(HttpServletRequest req, HttpServletResponse resp, INPUT jsonData) throws IOException {
        // Request and response are not passed on; handle sees only the task planner instance and
        // the parsed input.
        return handle(TaskPlannerForUsers.getInstance(), jsonData);
    }

    /**
     * Handles the request with the task planner instance.
     *
     * @param taskPlanner the task planner instance
     * @param input the request data
     * @return the response data
     * @throws ClientMessageException if the request can not be handled
     */
    public abstract OUTPUT handle(TaskPlannerForUsers taskPlanner, INPUT input) throws ClientMessageException;

}
