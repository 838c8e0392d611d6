// Stand-in for the server API.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final ItemMeta meta;

    /**
     * No material or amount, unlike Bukkit.
     */
    public ItemStack(ItemMeta meta) { this.meta = meta; }

    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() { return meta; }
}
