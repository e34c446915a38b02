/*
 * Result action that sends a task's job results to an HTTP destination through an
 * HttpRequestHandler built from the action's properties, copies the handler's progress into its
 * own, and passes stop requests on to the handler.
 */
package com.inet.taskplanner.http.action;

import com.inet.taskplanner.http.shared.HttpRequestHandler;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;

/**
 * Class for handling an HTTP result. Uses the HttpRequestHandler to send the results to a destination
 */
public class HttpResultAction extends ResultAction {

    private HttpRequestHandler runner;

    public HttpResultAction( ResultActionDefinition definition ) {
        super();
        // The handler reports progress as a Number, and the callback narrows it to an int for the
        // action's progress.
        runner = new HttpRequestHandler(definition.getProperties(), progress -> setProgress( progress.intValue() ));
    }

    @Override
    public void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        setProgress( 0 );
        runner.execute(results);
        // Reached only when execute returns normally; a TaskExecutionException leaves progress
        // where the handler last set it.
        setProgress( 100 );
    }

    @Override
    public void stopRequested()
    {
        runner.stopRequested();
    }

}
