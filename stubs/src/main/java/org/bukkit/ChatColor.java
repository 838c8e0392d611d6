// Stand-in for the server API.
package org.bukkit;

public enum ChatColor {
    /**
     * Only two colours, unlike Bukkit's full set.
     */
    GOLD('6'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll(altColorChar + "(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }
}
