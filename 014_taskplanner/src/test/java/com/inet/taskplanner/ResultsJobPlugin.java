/*
 * Registers a job factory under the key "test.results" whose jobs turn their definition's
 * properties into results, so a test steers what a run yields through the properties it sets. The
 * factory describes one text field per key and accepts every definition without checks. It reports
 * the flavors FILE, TEXT and PRINT, and builds a new ResultsJob from each definition. At run time
 * the job first waits out the "sleep" milliseconds or until a stop is requested. It then throws if
 * "fail" is set, and otherwise collects file, text and print results, in that order, into one
 * container.
 */
package com.inet.taskplanner;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;

import com.inet.id.GUID;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ByteArrayFileResult;
import com.inet.taskplanner.server.api.result.PrintResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;

/**
 * A plug-in of the tests that adds the job "test.results". Its properties (series placeholders allowed): "files" as
 * name=content;name=content (file results), "text" (a text result), "print" (a PRINT result printing that text),
 * "sleep" (milliseconds to wait, ended by a stop), "fail" (fails with that message).
 */
@PluginInfo( id = "taskplanner.testresults", dependencies = "taskplanner", version = "1" )
public class ResultsJobPlugin implements ServerPlugin {

    /**
     * Order of the fields that getInformation shows; run reads these same names straight from the
     * definition, not through this array.
     */
    private static final String[] KEYS = { "files", "text", "print", "sleep", "fail" };

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // One factory object serves the registration; each createInstanceFrom call gives a fresh
        // job holding only its own definition.
        spm.register( JobFactory.class, new JobFactory<Job>( "test.results" ) {
            @Override
            public JobInfo getInformation( GUID taskId ) {
                List<Field> fields = new ArrayList<>();
                for( String key : KEYS ) {
                    // The key serves as both field key and label, so the form shows the raw
                    // property names.
                    fields.add( new TextField( key, key ) );
                }
                return new JobInfo( "test.results", "Test results", "Makes the results its properties name", null, null, null, fields, Collections.emptyList() );
            }

            // Accepts every definition, so values such as a non-numeric sleep only take effect, or
            // throw, when run parses them.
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
                // The flavors do not depend on the definition: all three are declared even when
                // the properties produce none of them.
                return List.of( ResultFlavor.FILE, ResultFlavor.TEXT, ResultFlavor.PRINT );
            }

            @Override
            protected Job createInstanceFrom( JobDefinition definition, GUID taskId ) {
                return new ResultsJob( definition );
            }
        } );
    }

    private static class ResultsJob extends Job {

        private final JobDefinition definition;

        /**
         * volatile because stopRequested is called on a different thread from the one polling in
         * run, and the wait loop must see the change.
         */
        private volatile boolean stopped;

        ResultsJob( JobDefinition definition ) {
            super( definition.getCondition() );
            this.definition = definition;
        }

        @Override
        protected boolean evaluateCondition( ConditionDefinition condition ) {
            // The condition always holds, so the job runs whenever its task executes.
            return true;
        }

        @Override
        public void stopRequested() {
            stopped = true;
        }

        @Override
        protected JobResultContainer run() throws TaskExecutionException {
            String sleep = definition.getProperty( "sleep" );
            // The deadline is computed once: with sleep "500", end is now plus 500 and the loop
            // polls every 20 ms, so a stop is seen within about 20 ms. A missing sleep gives end
            // equal to now, so the body never runs; a non-numeric value throws
            // NumberFormatException from Long.parseLong.
            for( long end = System.currentTimeMillis() + ( sleep == null ? 0 : Long.parseLong( sleep ) ); !stopped && System.currentTimeMillis() < end; ) {
                try {
                    Thread.sleep( 20 );
                } catch( InterruptedException e ) {
                    // An interrupt ends the wait early, and the run goes on to build its results.
                    break;
                }
            }
            // Checked after the wait so a test can combine sleep and fail; the message becomes the
            // cause of the exception and no results are made.
            if( definition.getProperty( "fail" ) != null ) {
                throw new TaskExecutionException( new IllegalStateException( definition.getProperty( "fail" ) ) );
            }
            List<Result> results = new ArrayList<>();
            String files = definition.getProperty( "files" );
            // "a.txt=1;b.txt=2" gives two file results; a null or empty property gives none.
            for( String file : files == null || files.isEmpty() ? new String[0] : files.split( ";" ) ) {
                // The limit of 2 keeps any further '=' in the content: "x=a=b" gives name x and
                // content "a=b". An entry without '=' has no entry[1] and throws.
                String[] entry = file.split( "=", 2 );
                results.add( new ByteArrayFileResult( entry[0], entry[1].getBytes( StandardCharsets.UTF_8 ) ) );
            }
            if( definition.getProperty( "text" ) != null ) {
                // Passes the property as the text and "text/plain" as its content type.
                results.add( new StringTextResult( definition.getProperty( "text" ), "text/plain" ) );
            }
            String print = definition.getProperty( "print" );
            if( print != null ) {
                results.add( new PrintResult() {
                    @Override
                    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ) {
                        // Only page 0 exists, so one printed page carries the text.
                        if( pageIndex > 0 ) {
                            return NO_SUCH_PAGE;
                        }
                        // Offsets from the imageable origin keep the text inside the printable
                        // area.
                        graphics.drawString( print, (int)pageFormat.getImageableX() + 20, (int)pageFormat.getImageableY() + 40 );
                        return PAGE_EXISTS;
                    }

                    @Override
                    public void updateAttributes( PrinterJob printerJob, PrintRequestAttributeSet attributes ) {
                    }

                    @Override
                    public void cleanup() {
                    }
                } );
            }
            // Results are ordered files first, then text, then print.
            return new ResultContainer( results );
        }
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
