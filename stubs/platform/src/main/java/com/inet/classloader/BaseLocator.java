/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

import com.inet.plugin.internal.PluginHost;

/**
 * Knows the server's base directory: in the stand-in the data folder, which holds the configuration, the users and
 * the other stores of the server.
 */
public class BaseLocator {

    public static BaseDirectory getBaseDirectory() {
        return () -> {
            try {
                return dataFolder().toURI().toURL();
            } catch (MalformedURLException ex) {
                throw new IllegalStateException(ex);
            }
        };
    }

    /**
     * @return true if the path lies in the base directory, whose files only the server itself may read and write
     */
    public static boolean isRestrictedPath(Path path) {
        return path.toAbsolutePath().normalize().startsWith(dataFolder().toPath());
    }

    private static File dataFolder() {
        return PluginHost.getDataFolder().toAbsolutePath().normalize().toFile();
    }
}
