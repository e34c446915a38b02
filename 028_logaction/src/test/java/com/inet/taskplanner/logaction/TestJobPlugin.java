package com.inet.taskplanner.logaction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.inet.id.GUID;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ByteArrayFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A plug-in of the tests (also used by the other result action modules' tests) that adds the job "test.text": it
 * gives the property "text" as a text result and, if set, the property "file" as the file result run.txt.
 * {@link #runTask} runs a task with this job and one result action in a host started on a temp data folder.
 */
@PluginInfo( id = "taskplanner.testtext", dependencies = "taskplanner", version = "1" )
public class TestJobPlugin implements ServerPlugin {

    /**
     * Starts the host, runs a task of the job "test.text" and the given action as the administrator, stops the host.
     * @return the errors of the run in the task's history
     */
    public static List<String> runTask( Path data, Map<String, String> job, String action, Map<String, String> actionProperties ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            TaskDefinition task = new TaskDefinition( "test" );
            task.addJob( new JobDefinition( "test.text", job ) );
            task.addResultAction( new ResultActionDefinition( action, actionProperties ) );
            GUID id = TaskPlanner.getInstance().addTask( task, UserManager.MASTER_ACCOUNT_ID );
            TaskPlanner.getInstance().executeTask( id ).get( 30, TimeUnit.SECONDS );
            List<HistoryEntry> history = TaskPlanner.getInstance().getTaskExecution( id ).getExecutionHistory().getLastExecutions();
            return history.get( 0 ).getErrors();
        } finally {
            host.stop();
        }
    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( JobFactory.class, new JobFactory<Job>( "test.text" ) {
            @Override
            public JobInfo getInformation( GUID taskId ) {
                return new JobInfo( "test.text", "Test text", "Gives a text", null, null, Collections.emptyList() );
            }

            @Override
            protected void validate( JobDefinition definition, GUID taskId ) {
            }

            @Override
            protected void validateCondition( JobDefinition definition ) {
            }

            @Override
            public JobSummaryInfo getSummary( JobDefinition definition ) {
                return new JobSummaryInfo( Collections.emptyList(), Collections.emptyList() );
            }

            @Override
            public List<ResultFlavor> getResultFlavors( JobDefinition definition ) {
                return List.of( ResultFlavor.TEXT, ResultFlavor.FILE );
            }

            @Override
            protected Job createInstanceFrom( JobDefinition definition ) {
                return new Job( definition.getCondition() ) {
                    @Override
                    protected boolean evaluateCondition( ConditionDefinition condition ) {
                        return true;
                    }

                    @Override
                    protected JobResultContainer run() {
                        List<Result> results = new ArrayList<>();
                        results.add( new StringTextResult( definition.getProperty( "text" ), "text/plain" ) );
                        if( definition.getProperty( "file" ) != null ) {
                            results.add( new ByteArrayFileResult( "run.txt", definition.getProperty( "file" ).getBytes( StandardCharsets.UTF_8 ) ) );
                        }
                        return new ResultContainer( results );
                    }
                };
            }
        } );
    }

    @Override
    public void init( ServerPluginManager spm ) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
