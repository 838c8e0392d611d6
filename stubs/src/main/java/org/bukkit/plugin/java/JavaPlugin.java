// Stand-in for the server API: a plugin, loaded from a jar or a classes folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;
    private final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            // Prints the plugin name and the raw message and does not show the level.
            Server.print("[" + description.getName() + "] " + record.getMessage());
        }
    };

    public static JavaPlugin load(File jarOrFolder, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.description = description;
        plugin.dataFolder = new File(pluginsFolder, description.getName());
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    /**
     * Runs onEnable or onDisable on every call, even with no change; Bukkit's acts only when the
     * state flips.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public Logger getLogger() { return logger; }

    public Server getServer() { return Bukkit.getServer(); }

    public void saveDefaultConfig() {
        dataFolder.mkdirs();
        try {
            if (!configFile().exists()) Files.copy(getClass().getResourceAsStream("/config.yml"), configFile().toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Reads only the data-folder file; Bukkit also sets the jar's config.yml as defaults.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(configFile()); }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
