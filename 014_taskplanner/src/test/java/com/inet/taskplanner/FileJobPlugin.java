package com.inet.taskplanner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import com.inet.id.GUID;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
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

/**
 * A plug-in of the tests that adds the job "test.file": it makes the file run.txt with the property "text".
 */
@PluginInfo( id = "taskplanner.testfile", dependencies = "taskplanner", version = "1" )
public class FileJobPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( JobFactory.class, new JobFactory<Job>( "test.file" ) {
            @Override
            public JobInfo getInformation( GUID taskId ) {
                return new JobInfo( "test.file", "Test file", "Makes run.txt", null, null, Collections.emptyList() );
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
                return List.of( ResultFlavor.FILE );
            }

            @Override
            protected Job createInstanceFrom( JobDefinition definition, GUID taskId ) {
                String text = definition.getProperty( "text" );
                return new Job( definition.getCondition() ) {
                    @Override
                    protected boolean evaluateCondition( ConditionDefinition condition ) {
                        return true;
                    }

                    @Override
                    protected JobResultContainer run() {
                        return new ResultContainer( List.<Result>of( new ByteArrayFileResult( "run.txt", text.getBytes( StandardCharsets.UTF_8 ) ) ) );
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
