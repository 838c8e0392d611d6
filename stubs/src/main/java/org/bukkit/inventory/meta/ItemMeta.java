// Stand-in for the server API.
package org.bukkit.inventory.meta;

public class ItemMeta {
    private final String displayName;

    public ItemMeta(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }
}
