/*
 * Detects changes under a local path by regularly hashing file paths, modification times and sizes
 * into a CRC32 snapshot and comparing it with the previous one. start takes the first snapshot on
 * a background thread. Each takeSnapshot ends by scheduling the next scan on a daemon timer, so
 * the scans form a chain that goes on until stop clears the timer. handleSnapshot debounces: the
 * first differing snapshot switches to waiting mode, and the action runs only once a following
 * scan sees no further change. The CRC32 object, lastSnapshot and scanState are shared by the
 * start thread and the scan threads.
 */
package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.taskplanner.TaskPlannerServerPlugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A observer for file changes that works by regularly scanning a path.
 */
public class PollingFileChangeObserver implements FileChangeObserver
{
    /**
     * minimum delay between the scans of the path in milliseconds; initialized to 5 seconds.
     */
    private static int scanDelayMillis = 5000;

    /**
     * True when the path must be a directory; a type mismatch makes the snapshot invalid.
     */
    private final boolean folder;
    /**
     * Set by start and run on a scan thread once a change has settled.
     */
    private Runnable changeAction;
    /**
     * Null before start and after stop; scheduleScan ends the chain when it finds null here.
     */
    private Timer scanTimer;

    private final Path path;
    private Snapshot lastSnapshot;

    /**
     * Duration of the last scan in milliseconds, used as a lower bound for the next delay.
     */
    private long lastScanMillis;

    /**
     * Decides both the comparison in handleSnapshot and how takeSnapshot reads file sizes.
     */
    private ScanState scanState;

    /**
     * One instance serves every snapshot and is reset at the start of each one.
     */
    private final CRC32 checksum = new CRC32();

    private static final HashSet<String> ignoredNames;
    static
    {
        ignoredNames = new HashSet<>()
        {
            {
                add( "thumbs.db" );
                add( "desktop.ini" );
            }
        };
    }

    /**
     * Each file name is tested with endsWith and startsWith against these sets; a matching file
     * adds nothing to the checksum or to the newest modification time.
     */
    private static final HashSet<String> ignoredSuffixes;
    private static final HashSet<String> ignoredPrefixes;
    static
    {
        ignoredSuffixes = new HashSet<>()
        {
            {
                add( ".DS_Store" ); // macOS folder metadata file
                add( "._" );

                add( ".tmp" );
                add( ".crdownload" ); // Chrome download in progress
                add( ".download" );
                add( ".part" );
                add( ".partial" );
                add( ".temp" );

                // adaware scanning file:
                add( ".adadownload" );
            }
        };
        ignoredPrefixes = new HashSet<>()
        {
            {
                add( ".~" ); // OpenOffice
            }
        };
    }

    /**
     * In scanning, sizes come from the cheap attributes; in waitingForChangeToStop, sizes are read
     * from opened files and the observer waits for a stable snapshot.
     */
    private enum ScanState
    {
        scanning, waitingForChangeToStop
    }

    /**
     * Ctor
     *
     * @param pathAsText     the path to observe as a string
     * @param checkForFolder true if the target should be a folder
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "It is called by components, which can only be run by users with required permissions.")
    public PollingFileChangeObserver( @Nonnull String pathAsText, boolean checkForFolder )
    {
        this.path = Paths.get( pathAsText );
        PathValidator.requireAbsolute( path );
        this.folder = checkForFolder;
    }

    @Override
    public void start( @Nonnull Runnable runOnChange )
    {
        this.changeAction = runOnChange;
        // A repeated start cancels the old timer, so only one scan chain keeps running.
        if( scanTimer != null )
        {
            scanTimer.cancel();
        }
        // A daemon timer does not keep the JVM alive; the first scan is scheduled by the initial
        // snapshot's finally block, not here.
        scanTimer = new Timer( "File Change Trigger - " + path, true );

        // The first snapshot runs off the caller's thread, so activation does not wait for a walk
        // through a large folder.
        Thread initialSnapshotRun = new Thread( () -> {
            lastSnapshot = takeSnapshot();
        } );
        initialSnapshotRun.setPriority( Thread.MIN_PRIORITY );
        initialSnapshotRun.setName( "File Change Trigger Initial Run - " + path );
        initialSnapshotRun.start();
        scanState = ScanState.scanning;
    }

    private void scheduleScan()
    {
        // The delay is at least five seconds and longer after a slow scan: a scan that took 8000
        // ms gives an 8000 ms delay.
        long nextDelay = Math.max( scanDelayMillis, lastScanMillis );
        if( scanTimer == null )
        {
            return;
        }
        scanTimer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                // Each timer tick hands the work to a new low-priority thread, and that thread's
                // takeSnapshot schedules the next tick.
                Thread scanThread = new Thread( () -> {
                    handleSnapshot( takeSnapshot() );
                } );
                scanThread.setName( "File Change Trigger Scan - " + path );
                scanThread.setPriority( Thread.MIN_PRIORITY );
                scanThread.start();
            }
        }, nextDelay );
    }

    private Snapshot takeSnapshot()
    {
        long start = System.nanoTime();
        // create hash for all files
        Snapshot snapshot = null;
        try
        {
            // Without the reset, the shared CRC32 would still carry bytes from the previous scan.
            checksum.reset();
            snapshot = new Snapshot();
            // A missing path, a file where a folder is expected and a folder where a file is
            // expected all hash the same marker and leave latestModified at zero. Repeated invalid
            // scans therefore compare equal, while a switch between a valid and an invalid state
            // counts as a change.
            if( !Files.exists( path ) )
            {
                checksum.update( "INVALID".getBytes( StandardCharsets.UTF_8 ) );
                snapshot.checksum = checksum.getValue();
                return snapshot;
            }
            if( !Files.isDirectory( path ) && folder )
            {
                checksum.update( "INVALID".getBytes( StandardCharsets.UTF_8 ) );
                snapshot.checksum = checksum.getValue();
                return snapshot;
            }
            if( Files.isDirectory( path ) && !folder )
            {
                checksum.update( "INVALID".getBytes( StandardCharsets.UTF_8 ) );
                snapshot.checksum = checksum.getValue();
                return snapshot;
            }

            // do not follow links, otherwise we may get stuck in an infinite loop
            final Snapshot finishSnapshot = snapshot;
            // For a regular file the walk visits only the file itself; for a folder it visits
            // every entry beneath it.
            Files.walkFileTree( path, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
                {
                    // Directory paths are hashed too, so creating, removing or renaming an empty
                    // folder changes the checksum.
                    checksum.update( dir.toAbsolutePath().toString().getBytes( StandardCharsets.UTF_8 ) );
                    return super.preVisitDirectory( dir, attrs );
                }

                @Override
                public FileVisitResult visitFileFailed( Path file, IOException exc ) throws IOException
                {
                    // An unreadable entry still adds its path and a failure marker, and the walk
                    // goes on instead of stopping.
                    checksum.update( file.toAbsolutePath().toString().getBytes( StandardCharsets.UTF_8 ) );
                    checksum.update( "FAILED".getBytes( StandardCharsets.UTF_8 ) );
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
                {
                    String fileName = file.getFileName().toString();
                    // Ignored entries are skipped before their time is read, so temporary and
                    // system files alone leave the snapshot unchanged.
                    if( ignoredNames.contains( fileName ) || ignoredSuffixes.stream().anyMatch( fileName::endsWith )
                        || ignoredPrefixes.stream().anyMatch( fileName::startsWith ) )
                    {
                        return super.visitFile( file, attrs );
                    }

                    long fileTime = attrs.lastModifiedTime().toMillis();
                    // The newest modification time is kept beside the checksum and compared
                    // separately in Snapshot.equals.
                    finishSnapshot.latestModified = Math.max( finishSnapshot.latestModified, fileTime );
                    checksum.update( file.toAbsolutePath().toString().getBytes( StandardCharsets.UTF_8 ) );
                    checksum.update( String.valueOf( fileTime ).getBytes( StandardCharsets.UTF_8 ) );
                    if( scanState == ScanState.scanning )
                    {
                        // if we're only scanning, just check the file sizes; this should be much faster;
                        // changed files will eventually be picked up in the "waiting" mode, and in case the changed
                        // file size stays the same by coincidence the time should still reflect a change
                        long size = attrs.size();
                        checksum.update( String.valueOf( size ).getBytes( StandardCharsets.UTF_8 ) );
                    }
                    else
                    {
                        // read the current size from the opened file
                        try(FileInputStream fis = new FileInputStream( file.toFile() ))
                        {
                            long fileSize = fis.getChannel().size();
                            checksum.update( String.valueOf( fileSize ).getBytes( StandardCharsets.UTF_8 ) );
                        }
                        catch( IOException ex )
                        {
                            // fall back on the current time stamp, so the snapshot differs while the file can't be opened
                            checksum.update( String.valueOf( System.nanoTime() ).getBytes( StandardCharsets.UTF_8 ) );
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            } );
            // done
            snapshot.checksum = checksum.getValue();
            return snapshot;
        }
        catch( IOException ex )
        {
            // After a failed walk, the error is logged and a snapshot with default fields is
            // returned.
            TaskPlannerServerPlugin.LOGGER.error( ex );
            return new Snapshot();
        }
        finally
        {
            long end = System.nanoTime();
            // Converts nanoseconds to milliseconds: 2,500,000,000 ns gives 2500 ms.
            lastScanMillis = ( end - start ) / 1000_000;
            // Runs on every exit, including early returns and errors, so the chain continues even
            // for an invalid or failing path.
            scheduleScan();
        }
    }

    private void handleSnapshot( Snapshot snapshot )
    {
        // Example: a copy starts between scans. Scan 1 differs and switches to waiting. Scan 2
        // still differs because the file grew. Scan 3 equals scan 2, so the action runs once.
        if( scanState == ScanState.waitingForChangeToStop )
        {
            // check if a change to the path has finished
            if( snapshot.equals( lastSnapshot ) )
            {
                // still the same? OK, that means we're done changing, now's the moment to fire the change signal
                // start task
                TaskPlannerServerPlugin.LOGGER.debug( "Changes in " + path + " finished, starting task." );
                try
                {
                    // Errors from the action are logged, not rethrown, so the state reset and the
                    // update of lastSnapshot still happen.
                    changeAction.run();
                }
                catch( Throwable t )
                {
                    TaskPlannerServerPlugin.LOGGER.error( "Error occurred during execution of action registered for " + path );
                    TaskPlannerServerPlugin.LOGGER.error( t );
                }
                TaskPlannerServerPlugin.LOGGER.debug( "Going back to lenient scanning mode" );
                scanState = ScanState.scanning;
            }
        }
        else
        {
            // did something change?
            if( !snapshot.equals( lastSnapshot ) )
            {
                TaskPlannerServerPlugin.LOGGER.debug( "Something changed in path " + path + ", waiting for changes to finish." );
                scanState = ScanState.waitingForChangeToStop;
            }
        }
        // Updated in both modes, so while waiting each scan is compared with the scan just before
        // it, not with the state before the change began.
        lastSnapshot = snapshot;
    }

    @Override
    public void stop()
    {
        if( scanTimer != null )
        {
            // Once the field is null, a running scan's scheduleScan returns without scheduling
            // another tick.
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    private class Snapshot
    {
        private long checksum;

        private long latestModified;

        @Override
        public boolean equals(@Nullable Object obj)
        {
            // Two snapshots match only if both the checksum and the newest modification time are
            // equal.
            return obj != null &&
                    ((Snapshot) obj).checksum == checksum && ((Snapshot) obj).latestModified == latestModified;
        }
    }
}
