/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.api.backup;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.inet.persistence.PersistenceEntry;

/**
 * Zips the files of a persistence folder for a backup and extracts them again for a restore.
 */
public class BackupHelper {

    public BackupHelper() {
    }

    /**
     * Writes all files below the folder into the zip file, by their paths relative to the folder; a folder that does
     * not exist gives an empty zip file.
     * @param progress told after each file: the percent done and the count of files written
     */
    public void createZipFromFolderContent(PersistenceEntry folder, Path zipFile, FileProgress progress) throws Exception {
        List<String> paths = new ArrayList<>();
        List<PersistenceEntry> files = new ArrayList<>();
        collect(folder, "", paths, files);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            for (int i = 0; i < files.size(); i++) {
                zip.putNextEntry(new ZipEntry(paths.get(i)));
                try (InputStream in = files.get(i).getInputStream()) {
                    if (in != null) {
                        in.transferTo(zip);
                    }
                }
                zip.closeEntry();
                progress.progressUpdate((i + 1) * 100 / files.size(), i + 1);
            }
        }
    }

    /**
     * Writes the files of the zip file into the folder.
     * @param clear true to delete the folder's content first
     * @param progress told after each file: the percent of the zip's entries done and the count of files written
     */
    public void extractZipIntoFolder(Path zipFile, PersistenceEntry folder, boolean clear, FileProgress progress) throws Exception {
        int total = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            while (zip.getNextEntry() != null) {
                total++;
            }
        }
        if (clear && folder.exists()) {
            folder.delete();
        }
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            int count = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (!entry.isDirectory()) {
                    try (OutputStream out = folder.resolve(entry.getName()).getOutputStream()) {
                        zip.transferTo(out);
                    }
                }
                count++;
                progress.progressUpdate(count * 100 / total, count);
            }
        }
    }

    private static void collect(PersistenceEntry entry, String path, List<String> paths, List<PersistenceEntry> files) {
        if (!entry.exists()) {
            return;
        }
        if (entry.isFolder()) {
            for (PersistenceEntry child : entry.getChildren()) {
                collect(child, path + child.getName() + (child.isFolder() ? "/" : ""), paths, files);
            }
        } else {
            paths.add(path);
            files.add(entry);
        }
    }
}
