/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.internal;

import com.inet.cache.internal.MemoryObserver;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.datasource.ConfiguredDataSources;
import com.inet.http.PluginServlet;
import com.inet.maintenance.internal.MaintenanceServlet;
import com.inet.notification.NotificationServlet;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.remote.gui.angular.filechooser.LocalFileSystemService;
import com.inet.setupwizard.internal.SetupSteps;

/**
 * The platform parts that run beside the plug-ins: maintenance and notifications over HTTP, the configured data
 * sources, the file system service of the local files, the memory observer (settings memory.lowthreshold, a fraction
 * of the maximum heap, default 0.85, and memory.checkinterval in ms, default 10000), the setup steps at the start and
 * the shutdown finalizers at the stop.
 */
public class RuntimeParts {

    static final ConfigKey LOW_MEMORY_THRESHOLD = new ConfigKey("memory.lowthreshold", "0.85", Double.class);

    static final ConfigKey MEMORY_CHECK_INTERVAL = new ConfigKey("memory.checkinterval", "10000", Long.class);

    /**
     * Registers the parts' servlets and extensions; called by the host before the plug-ins are loaded, so that a
     * plug-in finds them from its first call on.
     * @param spm the registry of the starting server
     */
    static void register(ServerPluginManager spm) {
        spm.register(PluginServlet.class, new MaintenanceServlet());
        spm.register(PluginServlet.class, new NotificationServlet());
        ConfiguredDataSources.register(spm);
        spm.register(ApplicationDescription.class, new ProductDescription());
        spm.register(FileSystemService.class, new LocalFileSystemService());
    }

    /**
     * Runs the setup steps and starts the memory observer; called by the host after the plug-ins are initialized,
     * before HTTP starts.
     */
    static void start() {
        SetupSteps.run();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        MemoryObserver.start(Double.parseDouble(config.get(LOW_MEMORY_THRESHOLD)), Long.parseLong(config.get(MEMORY_CHECK_INTERVAL)));
    }

    /**
     * Runs the shutdown finalizers and stops the memory observer; called by the host first when it stops.
     */
    static void stop() {
        ShutdownManager.shutdown();
        MemoryObserver.stop();
    }
}
