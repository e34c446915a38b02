package com.inet.automaticconfigrestore;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for saving the configuration when it changes and loading it on startup in case of missing configuration
 * properties.
 */
public class ConfigStoreChangeManager implements ConfigurationChangeListener {

  /**
   * The same string names both the marker key and the backup file in the base directory.
   */
  private static final String CONFIGURATION_STORE_KEY = ".automatic.configuration.backup";

  /**
   * Holds the store time in milliseconds as text. A restore happens only when the file's marker
   * differs from the live one, including when the live one is gone.
   */
  private static final ConfigKey CONFIGURATION_KEY = new ConfigKey(CONFIGURATION_STORE_KEY, "", Long.class);

  /**
   * Shared across instances, so at most one store is queued at a time. Changes made before the
   * queued task reads the properties are included in that store.
   */
  private static final AtomicBoolean IS_STORING_CONFIGURATION = new AtomicBoolean(false);

  /**
   * Create new change listener which immediately stores the provided configuration to disk.
   *
   * @param configuration to store on changes
   */
  public ConfigStoreChangeManager(@Nonnull Configuration configuration) {
    storeConfigration(configuration.getProperties());
  }

  private static @Nullable File getConfigurationFile() {
    try {
      URL baseURL = BaseLocator.getBaseDirectory().getURL();
      File baseFile = IOFunctions.getFile(baseURL);
      return new File(baseFile, CONFIGURATION_STORE_KEY);
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public void configurationChanged(ConfigurationChangeEvent event) {
    if(ConfigurationManager.isRecoveryMode()) {
      // The recovery configuration is named as "scope/name", matching the form compared here.
      String name = ConfigurationManager.getScopeName(event.getChangedConfigurationScope()) + "/" + event.getChangedConfigurationName();
      if(!name.equals(ConfigurationManager.getRecoveryConfiguration())) {
        return;
      }
    } else if (!event.isCurrentConfiguration()) {
      return;
    }
    switch (event.getType()) {
      // Writing the marker below fires another modification event. Skipping events that touch the
      // marker keeps this from looping.
      case 2: // modification event
        ConfigurationModificationEvent modificationEvent = (ConfigurationModificationEvent)event;
        if (modificationEvent.getChangedKeys().contains(CONFIGURATION_STORE_KEY)) {
          // prevent recursion
          return;
        }
        break;
      default:
        break;
    }
    if (IS_STORING_CONFIGURATION.compareAndSet(false, true)) {
      // provide configuration change to ourself
      String value = Long.toString(System.currentTimeMillis());
      // The live configuration and the file get the same marker, so an intact configuration is not
      // restored at startup.
      event.getChangedConfiguration().put(CONFIGURATION_KEY, value);

      // we store the configuration on an other thread
      ForkJoinPool.commonPool().execute(() -> {
        // Cleared before reading, so a change arriving during the write queues another store.
        IS_STORING_CONFIGURATION.set(false);
        // the configuration properties may already changed themself
        Properties configuration = event.getChangedConfiguration().getProperties();
        // The copy must carry the same marker the live configuration received, or startup would
        // see a mismatch.
        configuration.put(CONFIGURATION_KEY.getKey(), value);

        storeConfigration(configuration);
      });
    }
  }

  private void storeConfigration(Properties configuration) {
    try (OutputStream fOut = new FileOutputStream(getConfigurationFile())) {
      configuration.store(fOut, null);
    } catch (IOException ex) {
      LogManager.getConfigLogger().error(ex);
    }
  }

  /**
   * Get the saved configuration from disk. If the saved configuration has no backup marker or the marker is the same
   * as in the provided configuration, null will be returned.
   *
   * @param configuration to compare with
   * @return null if current configuration is fine or the restored configuration
   */
  @Nullable
  public static Properties getStoredConfiguration(@Nonnull Configuration configuration) {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(getConfigurationFile())) {
      properties.load(in);
      // A file without a marker counts as no backup.
      String savedValue = (String)properties.get(CONFIGURATION_KEY.getKey());
      String currentValue = configuration.get(CONFIGURATION_KEY);
      if (savedValue == null || savedValue.equals(currentValue)) {
        // the current configuration is up to date, no restore needed
        return null;
      }
    } catch (IOException ex) {
      // A missing or unreadable file means nothing to restore.
      return null;
    }
    return properties;
  }

}
