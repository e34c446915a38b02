/*
 * Writes the file results of finished jobs into a directory on the server's file system. `handle`
 * walks each job container's FILE results. For each result it resolves placeholders in the format
 * and the directory against the result's file name, writes the content below the base directory
 * and reports progress. A stop request ends the loop before the next file.
 */
package com.inet.taskplanner.server.api.action.filesystem;

import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The result action that stores the file results in the file system.
 */
public class FileSystemResultAction extends ResultAction {

    /**
     * Directory pattern that may hold placeholders. It is resolved again for every file, against
     * that file's name.
     */
    private String baseDir;

    private String filenameFormat;

    /**
     * Volatile because `stopRequested` may run on a different thread than `handle`. Once set, it
     * is never reset.
     */
    private volatile boolean stopped;

    /**
     * A new instance of FileSystemResultAction.
     *
     * @param baseDir the base of the output directory
     * @param prefix the optional format for the file name.
     */
    public FileSystemResultAction( @Nonnull String baseDir, String prefix ) {
        this.baseDir = baseDir;
        // A null or empty format falls back to the same default that the factory pre-fills in its
        // form field.
        if( prefix == null || prefix.isEmpty() ) {
            prefix = "[filename] [date] [time]";
        }
        this.filenameFormat = prefix;
    }

    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException {
        setProgress( 0 );
        ResultActionHelper helper = new ResultActionHelper();

        for( int j = 0; j < results.size(); j++ ) {
            int percentPerContainer = 0;
            JobResultContainer jobResultContainer = results.get( j );
            List<FileResult> fileResults = jobResultContainer.getResults( ResultFlavor.FILE );
            for( int i = 0; i < fileResults.size(); i++ ) {
                // Checked before each file, so the current write always finishes. The method then
                // returns without reporting 100 percent.
                if( stopped ) {
                    return;
                }
                FileResult fileResult = fileResults.get( i );
                String filename = fileResult.getFileName();
                String resolvedFilename = helper.resolveFilenamePlaceholder( filename, filenameFormat, null );
                String resolvedDir = helper.resolvePlaceholder( filename, baseDir );
                // Both paths are made absolute and normalized so that the prefix check compares
                // like with like. For example, base /out with resolved name ../etc/x gives /etc/x,
                // which does not start with /out and is rejected.
                Path basePath = Paths.get( resolvedDir ).toAbsolutePath().normalize();
                Path targetPath = basePath.resolve( resolvedFilename ).normalize();
                if( !targetPath.startsWith( basePath ) ) {
                    throw new TaskExecutionException( new IOException( "File is outside of the target directory: " + resolvedFilename ), TaskPlannerCodes.FileCannotBeWritten );
                }
                File targetFile = targetPath.toFile();
                targetFile.getParentFile().mkdirs();

                // Both streams are closed on every outcome. Any failure becomes
                // FileCannotBeWritten and skips the remaining files.
                try( OutputStream out = new FastBufferedOutputStream( new FileOutputStream( targetFile ) ); InputStream data = fileResult.getFileContent() ) {
                    IOFunctions.copyData( data, out );
                } catch( Exception e ) {
                    throw new TaskExecutionException( e, TaskPlannerCodes.FileCannotBeWritten );
                }
                // Share of the whole run once container j is done. For example, 4 containers and j
                // = 1 give 200 / 4 = 50. The next line scales this by the fraction of the
                // container's files written so far.
                percentPerContainer = ( ( 100 * (j + 1) ) / results.size() );
                setProgress( ( percentPerContainer * ((i + 1) ) / fileResults.size() ) );
            }
            setProgress( percentPerContainer );
        }
        setProgress( 100 );
    }

    @Override
    public void stopRequested() {
        this.stopped = true;
    }

}
