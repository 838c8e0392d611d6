// Stand-in for the server API.
package org.bukkit;

import java.util.Collection;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    public static Server getServer() { return server; }

    public static BukkitScheduler getScheduler() { return server; }

    public static CommandSender getConsoleSender() { return server.console; }

    public static BanList getBanList(BanList.Type type) { return type.list; }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    /**
     * Always false here; Bukkit reports the server's online-mode setting.
     */
    public static boolean getOnlineMode() { return false; }

    public static String getVersion() { return "stand-in"; }

    public static String getName() { return "Stand-in"; }
}
