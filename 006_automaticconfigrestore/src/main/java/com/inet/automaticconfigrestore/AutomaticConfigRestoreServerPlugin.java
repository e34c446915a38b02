/*
 * Restores the configuration from a backup file when the plugin is constructed, then keeps that
 * backup current once startup completes. The constructor takes the recovery configuration if one
 * is named, otherwise the current one, and asks ConfigStoreChangeManager for the stored
 * properties. If those are returned, it copies them in, flushes, and exits the JVM with the code
 * from the restart.exitcode system property. After a veto-free plugin start, a
 * ConfigStoreChangeManager is registered to rewrite the backup on every relevant change.
 */
package com.inet.automaticconfigrestore;

import com.inet.classloader.I18nMessages;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.logging.SystemEventLog;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Main-class of this plugin.
 */
@PluginInfo( //

             id = "configuration.automaticconfigrestore.sample", //
             dependencies = "",
             optionalDependencies = "", //
             packages = "", //
             group = "samples", //
             version = "25.10.415", //
             icon = "com/inet/maintenance/automaticconfigrestore/auto_config_restore_48.png", //
             flags = "" //
)
public class AutomaticConfigRestoreServerPlugin implements ServerPlugin {

  /**
   * The message constants for this plugin.
   */
  public static final I18nMessages MSG = new I18nMessages("com.inet.automaticconfigrestore.structure.i18n.ConfigStructure", //
                                                          AutomaticConfigRestoreServerPlugin.class);

  /**
   * Constructor for IoC. Restores a stored configuration if needed and restarts the server afterwards.
   */
  public AutomaticConfigRestoreServerPlugin() {
    // A null configuration means there is nothing to compare against, so no restore is attempted.
    Configuration configuration = getConfiguration();
    if (configuration == null) {
      return;
    }
    // Null means either there is no readable backup, or its timestamp marker is missing or matches
    // the configuration's own marker.
    Properties storedConfiguration = ConfigStoreChangeManager.getStoredConfiguration(configuration);
    if (storedConfiguration == null) {
      return;
    }
    // The copy includes the backup marker, so the next startup sees equal markers and does not
    // restore again.
    configuration.putAll(storedConfiguration);
    try {
      // Flushing comes before the exit so the restored values survive it; a missing or non-numeric
      // restart.exitcode throws NumberFormatException and skips only the restart.
      configuration.flush();
      // restart the server
      final int returnCode = Integer.parseInt(System.getProperty("restart.exitcode"));
      SystemEventLog.ServerRestarted.log();
      LogManager.getConfigLogger().status("Restarting server due to automatic configuration restorement!");
      System.exit(returnCode);
    } catch (NumberFormatException nfe) {
      // exit code not parsable, no restart!
    } catch (Throwable e) {
      // restart cancelled?
      LogManager.getConfigLogger().debug(e);
    }
  }

  @Nullable
  private Configuration getConfiguration() {
    ConfigurationManager manager = ConfigurationManager.getInstance();
    String recoveryConfiguration = ConfigurationManager.getRecoveryConfiguration();
    Configuration configuration;
    // A named recovery configuration takes priority over the current one.
    if (recoveryConfiguration != null) {
      configuration = manager.get(recoveryConfiguration);
    } else {
      configuration = manager.getCurrent();
    }
    return configuration;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ServerPluginManager serverPluginManager) {
    // not used
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension(ServerPluginManager spm) {
    spm.register(ServerPluginManagerListener.class, new ServerPluginManagerListener() {

      @Override
      public void vetoFinished(@Nullable VetoType veto) {
        // The listener is only installed when no veto occurred.
        if (veto == null) {
          Configuration configuration = AutomaticConfigRestoreServerPlugin.this.getConfiguration();
          if (configuration == null) {
            return;
          }
          // The listener's constructor writes the backup file right away, so a backup exists
          // before any later change.
          ConfigurationManager.getInstance().addConfigurationChangeListener(new ConfigStoreChangeManager(configuration));
        }
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    // not used
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart() {
    // not used
  }
}
