// Stand-in for the server API; the event is its own view, which knows the player.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends Event {
    private ItemStack result;

    public PrepareAnvilEvent(Player player, ItemStack result) {
        super(player);
        this.result = result;
    }

    public PrepareAnvilEvent getView() { return this; }

    public ItemStack getResult() { return result; }

    public void setResult(ItemStack result) { this.result = result; }
}
