/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * I/O helpers.
 */
public class IOFunctions {

    /**
     * Copies all bytes from in to out; closes neither.
     */
    public static void copyData(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    public static String readString(InputStream in, Charset charset) throws IOException {
        return new String(in.readAllBytes(), charset);
    }

    /**
     * @throws MalformedURLException if the URL names no local file
     */
    public static File getFile(URL url) throws MalformedURLException {
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException ex) {
            throw new MalformedURLException(url + ": " + ex.getMessage());
        }
    }

    public static URL getFileURL(String path) throws MalformedURLException {
        return new File(path).getAbsoluteFile().toURI().toURL();
    }

    /**
     * @return the URL the value names, or the file: URL of the file path it names
     */
    public static URL getURLFromString(String value) {
        try {
            return new URL(value);
        } catch (MalformedURLException ex) {
            try {
                return getFileURL(value);
            } catch (MalformedURLException ex2) {
                throw new IllegalArgumentException(value, ex2);
            }
        }
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static void deleteDir(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path path : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
