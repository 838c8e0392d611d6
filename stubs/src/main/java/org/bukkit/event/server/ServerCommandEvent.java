// Stand-in for the server API.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event {
    private final CommandSender sender;
    /**
     * Final here; Bukkit also has setCommand.
     */
    private final String command;

    public ServerCommandEvent(CommandSender sender, String command) {
        super(null);
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() { return sender; }

    public String getCommand() { return command; }
}
