// Stand-in for the server API; loadConfiguration is in FileConfiguration.
package org.bukkit.configuration.file;

public class YamlConfiguration extends FileConfiguration {
}
