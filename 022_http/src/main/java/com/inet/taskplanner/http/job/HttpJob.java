/*
 * Job that performs one HTTP request through an HttpRequestHandler built from the job's properties
 * and returns the handler's result container. The condition's job.http.status value is read twice.
 * At construction it becomes the handler's status-code filter. Later, evaluateCondition tests the
 * handler's recorded response code against it, so that test depends on run having executed the
 * request first.
 */
package com.inet.taskplanner.http.job;

import com.inet.taskplanner.http.shared.HttpRequestHandler;
import com.inet.taskplanner.http.shared.ResponseCodeCondition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;

import javax.annotation.Nonnull;

public class HttpJob extends Job {

    @Nonnull
    private HttpRequestHandler runner;

    public HttpJob( JobDefinition definition ){
        super(definition.getCondition());
        ConditionDefinition cond = definition.getCondition();
        runner = new HttpRequestHandler( definition.getProperties(), progress -> setProgress( progress.intValue() ) );
        // A job without a condition passes null, so the handler gets no status filter.
        runner.setStatusCodeFilter(cond != null ? cond.getProperty("job.http.status") : null);
    }

    @Override
    protected JobResultContainer run() throws TaskExecutionException {
        // A job has no incoming results, so the handler gets an empty list.
        return runner.execute(List.of());
    }

    @Override
    protected boolean evaluateCondition(ConditionDefinition conditionDefinition) {
        String allowedStatusCode = conditionDefinition.getProperty("job.http.status");
        return new ResponseCodeCondition(allowedStatusCode).isAllowed(runner.getResponseCode());
    }

    public void stopRequested() {
        runner.stopRequested();
    }
}
