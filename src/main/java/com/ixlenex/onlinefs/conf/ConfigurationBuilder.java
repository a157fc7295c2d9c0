/*
 * Reads the XML configuration once and caches it in a static field. getConfiguration returns the
 * cached instance directly and calls the synchronized loader only while nothing is cached. If
 * loading throws, the field stays null and the next call tries again.
 */
package com.ixlenex.onlinefs.conf;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ConfigurationBuilder {
  private static Configuration configuration = null;

  private ConfigurationBuilder() {}

  public static Configuration getConfiguration() throws ConfigurationException {
    if (configuration != null) {
      return configuration;
    }
    return readConfiguration();
  }

  private static synchronized Configuration readConfiguration() throws ConfigurationException {

    // The check is repeated under the lock so that threads racing past the unsynchronized check
    // read the file only once.
    if (configuration != null) {
      return configuration;
    }

    // The file is etc/onlinefs-site.xml under ONLINEFS_HOME. If that variable is unset, getenv
    // returns null and Paths.get throws NullPointerException.
    File configFile = Paths.get(System.getenv("ONLINEFS_HOME"), "etc", "onlinefs-site.xml").toFile();

    configuration = new FileBasedConfigurationBuilder<>(XMLConfiguration.class)
        .configure(new Parameters().fileBased().setFile(configFile))
        .getConfiguration();
    return configuration;
  }

}
