/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.internal;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.shared.utils.Version;

/**
 * Backups of the server: a backup runs every registered BackupTask into a folder of its key and zips them, with the
 * application's version, into the folder "backup" of the data folder; a restore gives each task its folder back.
 */
public class Backups {

    private static final String VERSION_FILE = "backup.properties";

    private static final BackupRunningStatus STATUS = new BackupRunningStatus() {
    };

    /**
     * @return the folder of the backup files
     */
    public static Path getFolder() {
        return PluginHost.getDataFolder().resolve("backup");
    }

    /**
     * Runs all backup tasks into a new backup file.
     * @param details filled with the details the tasks give, by task key
     * @return the backup file
     * @throws Throwable if a task or writing fails
     */
    public static Path backup(Map<String, List<String>> details) throws Throwable {
        Path temp = Files.createTempDirectory("backup");
        try {
            for (BackupTask task : ServerPluginManager.getInstance().get(BackupTask.class)) {
                Path folder = Files.createDirectories(temp.resolve(task.getKey()));
                task.execute(folder, STATUS, details::put, percent -> LogManager.getApplicationLogger().debug("Backup " + task.getKey() + ": " + percent + "%"));
            }
            Properties info = new Properties();
            info.setProperty("version", String.valueOf(ApplicationDescription.get().getVersion()));
            try (OutputStream out = Files.newOutputStream(temp.resolve(VERSION_FILE))) {
                info.store(out, "backup");
            }
            Files.createDirectories(getFolder());
            Path zipFile = getFolder().resolve("backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile)); Stream<Path> files = Files.walk(temp)) {
                for (Path file : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
                    zip.putNextEntry(new ZipEntry(temp.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            return zipFile;
        } finally {
            IOFunctions.deleteDir(temp);
        }
    }

    /**
     * Gives each registered backup task whose folder the backup file holds its folder back, if it supports the version
     * the backup was made with.
     * @param zipFile the backup file
     * @return the keys of the tasks restored and, by key, why the others were not
     * @throws Throwable if a task or reading fails
     */
    public static Map<String, String> restore(Path zipFile) throws Throwable {
        Path temp = Files.createTempDirectory("restore");
        try {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    Path file = temp.resolve(entry.getName()).normalize();
                    if (!entry.isDirectory()) {
                        Files.createDirectories(file.getParent());
                        Files.copy(zip, file);
                    }
                }
            }
            Properties info = new Properties();
            try (InputStream in = Files.newInputStream(temp.resolve(VERSION_FILE))) {
                info.load(in);
            }
            Version version = new Version(info.getProperty("version"));
            Map<String, String> result = new LinkedHashMap<>();
            for (BackupTask task : ServerPluginManager.getInstance().get(BackupTask.class)) {
                Path folder = temp.resolve(task.getKey());
                if (!Files.isDirectory(folder)) {
                    result.put(task.getKey(), "not in the backup");
                } else if (!task.isVersionSupportedForRestore(version)) {
                    result.put(task.getKey(), "version " + info.getProperty("version") + " not supported");
                } else {
                    task.restore(folder, STATUS, percent -> LogManager.getApplicationLogger().debug("Restore " + task.getKey() + ": " + percent + "%"), version);
                    result.put(task.getKey(), "restored");
                }
            }
            return result;
        } finally {
            IOFunctions.deleteDir(temp);
        }
    }
}
