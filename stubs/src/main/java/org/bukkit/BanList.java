// Stand-in for the server API.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BanList {
    public enum Type {
        NAME, IP;

        final BanList list = new BanList();
    }

    private final Map<String, String> bans = new HashMap<>();

    /**
     * Ignores expires and source and prints; Bukkit returns a BanEntry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(target, reason);
        Server.print("Banned " + target + ": " + reason);
    }
}
