/*
 * Starts a host, changes a configuration value and polls the backup file until it holds the
 * change. It then stops the host, overwrites the stored configuration with another value and
 * starts the host again. After the restart it expects the backed-up value in both the current
 * configuration and the properties file.
 */
package com.inet.automaticconfigrestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.internal.PluginHost;

class AutomaticConfigRestoreServerPluginTest {

  /**
   * A string key with an empty default, used for the value that is changed and restored.
   */
  private static final ConfigKey KEY = new ConfigKey("sample.value", "", String.class);

  @TempDir
  Path data;

  @Test
  void changeIsBackedUpAndRestoredAtStart() throws Exception {
    Path backup = data.resolve(".automatic.configuration.backup");
    PluginHost host = PluginHost.start(data, 0, new Properties());
    try {
      ConfigurationManager.getInstance().getCurrent().put(KEY, "changed");
      Properties stored = new Properties();
      // The backup may appear after put returns, so the file is read every 50 ms for at most 100
      // rounds, about five seconds, until it holds the new value.
      for (int i = 0; i < 100 && !"changed".equals(stored.getProperty(KEY.getKey())); i++) {
        Thread.sleep(50);
        try (InputStream in = Files.newInputStream(backup)) {
          stored.load(in);
        }
      }
      assertEquals("changed", stored.getProperty(KEY.getKey()));
      // Besides the changed value, the backup is expected to contain a key named after the backup
      // file itself.
      assertTrue(stored.containsKey(".automatic.configuration.backup"));
    } finally {
      host.stop();
    }

    // Overwriting the stored file with another value while the host is stopped is the damage the
    // next start must undo from the backup.
    Files.writeString(data.resolve("configuration/System/Default.properties"), "sample.value=damaged\n");
    host = PluginHost.start(data, 0, new Properties());
    try {
      assertEquals("changed", ConfigurationManager.getInstance().getCurrent().get(KEY));
      // The restore must also rewrite the file on disk, not only the value in memory.
      assertTrue(Files.readString(data.resolve("configuration/System/Default.properties")).contains("sample.value=changed"));
    } finally {
      host.stop();
    }
  }
}
