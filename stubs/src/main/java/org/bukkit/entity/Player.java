// Stand-in for the server API.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    public Player(String name) { super(name); }

    /**
     * Always loopback port 50000, whatever the player.
     */
    public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000); }

    public void kickPlayer(String message) {
        if (Thread.currentThread() != Bukkit.getServer().primaryThread) throw new IllegalStateException("Asynchronous player kick!");
        Bukkit.getOnlinePlayers().remove(this);
        Server.print(getName() + " was kicked: " + message);
    }
}
