package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.id.GUID;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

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

/**
 * Trigger for changes in filesystem. Changes to a file modification date or size in the
 * given path, the listening path itself, or a path that starts with the given path will
 * trigger the action.
 */
public class FileChangeTrigger implements Trigger
{
    /**
     * A snapshot of one scan: a CRC over paths, modification times and sizes, plus the newest
     * modification time seen.
     */
    private class ScanState
    {
        private long checksum;

        private long lastModified;

        @Override
        public boolean equals(Object obj)
        {
            // Scans match only when both values are equal. A null never matches, so a missing
            // baseline counts as a change.
            return obj != null && ((ScanState)obj).checksum == checksum && ((ScanState)obj).lastModified == lastModified;
        }
    }


    /**
     * The minimum delay in milliseconds for running through the folder again after the last run.
     */
    private static int minDelay = 5 * 1000;

    /**
     * Files whose names we'd like to ignore
     */
    private final static HashSet<String> ignoredFileNames = new HashSet<String>()
    {{
        // Names are compared exactly, so the check is case-sensitive.
        add("thumbs.db");
        add("desktop.ini");
    }};

    /**
     * Endings of files we'd like to ignore
     */
    private final static HashSet<String> ignoredSuffixes = new HashSet<String>()
    {{
        add(".DS_Store");
        add("._");
        add(".tmp");
        add(".crdownload");
        add(".download");
        add(".part");
        add(".partial");
        add(".temp");
        add(".adadownload");
    }};

    /**
     * Prefixes of files we'd like to ignore
     */
    private final static HashSet<String> ignoredPrefixes = new HashSet<String>()
    {{
        add(".~");
    }};

    private final Path path;

    private TriggerAction action;

    private Timer timer;

    private ScanState lastState;

    private long lastScanDuration;

    private final boolean folderMode;

    /**
     * One CRC is reused and reset at the start of each scan. The result depends on the order in
     * which the walk visits entries.
     */
    private final CRC32 crc = new CRC32();

    /**
     * Activity mode of this trigger.
     */
    private enum ScanMode
    {
        /**
         * Scanning for changes, but only with an access to the path.
         */
        scanning,
        /**
         * Changes detected earlier during the scan. Scanning happens more leniently
         * to make sure all locks on files are lifted.
         */
        waitingForChangeToStop
    }

    private volatile ScanMode mode;


    /**
     * Create a new Change Trigger so listen on changes to a directory.
     *
     * @param definition which identifies the trigger
     */
    public FileChangeTrigger(TriggerDefinition definition)
    {
        String pathAsString = FileChangeTriggerFactory.getPathOutOfDef(definition);
        // Folder mode applies only when the type is exactly "folder", so a missing type means file
        // mode.
        this.folderMode = FileChangeTriggerFactory.VALUE_FOLDER.equals(definition.getProperty(
                                                                                              FileChangeTriggerFactory.PROPERTY_TYPE));
        // Throws IllegalArgumentException for a missing or relative path before the field is set.
        PathValidator.requireAbsolute(pathAsString == null ? null : Paths.get(pathAsString));
        this.path = Paths.get(pathAsString);
    }

    @Override
    public void activate(GUID task, TriggerAction action)
    {
        this.action = action;
        // Cancelling an earlier timer on re-activation keeps a single scan chain per trigger.
        if (this.timer != null)
        {
            timer.cancel();
        }
        // The timer thread is a daemon, so it does not keep the JVM alive.
        timer = new Timer("File Change Trigger - " + path, true);
        // The initial scan only records a baseline and never runs the action. Its finally block
        // starts the periodic chain.
        Thread t = new Thread(() -> this.lastState = scan());
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("File Change Trigger Initial Run - " + path);
        t.start();
        mode = ScanMode.scanning;
    }

    private void scheduleScan()
    {
        // The interval is at least 5 seconds and grows with slow scans: a scan taking 12 s waits
        // 12 s before the next one.
        long delay = Math.max(minDelay, lastScanDuration);
        // After deactivate() the timer is null or cancelled, which ends the chain even if a scan was
        // in flight.
        Timer timer = this.timer;
        if (timer == null)
        {
            return;
        }
        try
        {
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {

                    // Scanning runs on its own low-priority thread so slow walks do not block the
                    // timer thread.
                    Thread t = new Thread(() -> {
                        ScanState newState = scan();
                        handleScanResult(newState);
                    });
                    t.setName("File Change Trigger Scan - " + path);
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                }
            }, delay);
        }
        catch (IllegalStateException e)
        {
            // timer was cancelled in the meantime
        }
    }

    private ScanState scan()
    {
        long startMillis = System.nanoTime();
        try
        {
            crc.reset();
            ScanState result = new ScanState();
            // For a missing path or one of the wrong kind, the checksum is over a fixed marker and
            // lastModified is 0. A path that stays missing shows no change, while appearing or
            // disappearing does.
            if (!Files.exists(path))
            {
                crc.update("INVALID".getBytes(StandardCharsets.UTF_8));
                result.checksum = crc.getValue();
                return result;
            }
            if (!Files.isDirectory(path) && folderMode)
            {
                crc.update("INVALID".getBytes(StandardCharsets.UTF_8));
                result.checksum = crc.getValue();
                return result;
            }
            if (Files.isDirectory(path) && !folderMode)
            {
                crc.update("INVALID".getBytes(StandardCharsets.UTF_8));
                result.checksum = crc.getValue();
                return result;
            }
            // For a regular file, the walk visits only that file.
            Files.walkFileTree(path, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attr) throws IOException
                {
                    // We consider empty folders as well
                    crc.update(dir.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8));
                    return super.preVisitDirectory(dir, attr);
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
                {
                    // Unreadable entries still contribute their path plus a marker, so a failing
                    // read is reflected in the checksum.
                    crc.update(file.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8));
                    crc.update("FAILED".getBytes(StandardCharsets.UTF_8));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException
                {
                    String fileName = file.getFileName().toString();
                    // Ignored files add nothing to the checksum or lastModified, so changes to
                    // them never fire the action.
                    if (ignoredFileNames.contains(fileName) || ignoredSuffixes.stream()
                                                                              .anyMatch(fileName::endsWith)
                            || ignoredPrefixes.stream()
                                              .anyMatch(fileName::startsWith))
                    {
                        return super.visitFile(file, attr);
                    }
                    long lastModifiedMillis = attr.lastModifiedTime()
                                                  .toMillis();
                    result.lastModified = Math.max(result.lastModified, lastModifiedMillis);
                    crc.update(file.toAbsolutePath()
                                   .toString()
                                   .getBytes(StandardCharsets.UTF_8));
                    crc.update(String.valueOf(lastModifiedMillis)
                                     .getBytes(StandardCharsets.UTF_8));
                    final long fileSize;
                    if (mode == ScanMode.scanning)
                    {
                        // First mode: only check with attributes, without opening the file itself.
                        fileSize = attr.size();
                        crc.update(String.valueOf(fileSize)
                                         .getBytes(StandardCharsets.UTF_8));
                    }
                    else
                    {
                        // Second mode: open file and check the size. The OS would complain if another
                        // program had a lock on it.
                        try (FileInputStream in = new FileInputStream(file.toFile()))
                        {
                            fileSize = in.getChannel()
                                         .size();
                            crc.update(String.valueOf(fileSize)
                                             .getBytes(StandardCharsets.UTF_8));
                        }
                        catch (IOException e)
                        {
                            // We presume the file is locked. As we don't want to consider its state
                            // the same as before scanning, we simply generate a new checksum each scan.
                            crc.update(String.valueOf(System.nanoTime())
                                             .getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    return super.visitFile(file, attr);
                }
            });
            result.checksum = crc.getValue();
            return result;
        }
        catch (IOException e)
        {
            TaskPlannerServerPlugin.LOGGER.error(e);
            // After an I/O error, the empty state (0, 0) normally differs from the baseline and
            // counts as a change.
            return new ScanState();
        }
        finally
        {
            long endTimeMillis = System.nanoTime();
            long delta = (endTimeMillis - startMillis) / 1000000; // in milliseconds
            lastScanDuration = delta;
            TaskPlannerServerPlugin.LOGGER.debug("Scanning took " + (lastScanDuration)
                    + "ms for path " + path);
            // Scheduling from finally means every scan, failed or not, queues the next one.
            scheduleScan();
        }
    }

    /**
     * A change seen while scanning switches to waiting. While waiting, the action runs only once
     * two consecutive scans match, so changes must pause for at least one interval before the
     * action fires.
     */
    private void handleScanResult(ScanState state)
    {
        if (mode == ScanMode.waitingForChangeToStop)
        {
            if (state.equals(lastState))
            {
                TaskPlannerServerPlugin.LOGGER.debug("Changes in " + path + " finished, starting task.");
                TaskPlannerServerPlugin.LOGGER.debug("Going back to lenient scanning mode");
                mode = ScanMode.scanning;
                try
                {
                    // Any failure is logged; the mode has already returned to scanning.
                    action.run();
                }
                catch (Throwable e)
                {
                    TaskPlannerServerPlugin.LOGGER.error("Error occurred during execution of action registered for "
                            + path);
                    TaskPlannerServerPlugin.LOGGER.error(e);
                }
            }
        }
        else
        {
            if (!(state.equals(lastState)))
            {
                TaskPlannerServerPlugin.LOGGER.debug("Something changed in path " + this.path
                        + ", waiting for changes to finish.");
                mode = ScanMode.waitingForChangeToStop;
            }
        }

        // The baseline is replaced after every scan, so each comparison is against the scan just
        // before it.
        lastState = state;
    }

    @Override
    public void deactivate()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
}
