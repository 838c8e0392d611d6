// Stand-in for the server API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends Event {
    private BookMeta newBookMeta;

    /**
     * Lacks Bukkit's previous meta, slot and signing flag.
     */
    public PlayerEditBookEvent(Player player, BookMeta newBookMeta) {
        super(player);
        this.newBookMeta = newBookMeta;
    }

    public BookMeta getNewBookMeta() { return newBookMeta; }

    public void setNewBookMeta(BookMeta newBookMeta) { this.newBookMeta = newBookMeta; }
}
