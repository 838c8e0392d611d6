// Stand-in for the server API.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    public YamlConfigurationOptions header(String header) { return this; }

    public YamlConfigurationOptions copyDefaults(boolean copy) { return this; }
}
