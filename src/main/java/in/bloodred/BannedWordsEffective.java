/*
 * Filters player text on a Bukkit server against configurable banned-word lists and punishes or
 * censors offenders. Event handlers for chat, signs, books, anvil renames and player or console
 * commands each merge the global list with their own category list. They then either search the
 * text for the first match or mask every match with asterisks. The configured action decides what
 * happens next: censor, cancel, warn, kick, ban or run a console command, optionally with a
 * Discord webhook alert. The `/bwe` subcommands edit the lists or reload them, and a startup task
 * checks Modrinth for a newer release.
 */
package in.bloodred;

import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.send.WebhookEmbed;
import club.minnced.discord.webhook.send.WebhookEmbedBuilder;
import club.minnced.discord.webhook.send.WebhookMessageBuilder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bstats.bukkit.Metrics;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;

public class BannedWordsEffective extends JavaPlugin implements Listener {

    /**
     * Maps each category name to its word list. The map is rebuilt on every reload, and an entry
     * is replaced by a fresh copy whenever a word is added or removed.
     */
    private final Map<String, List<String>> bannedWordsMap = new HashMap<>();
    private boolean webhookEnabled;
    /**
     * Master switch checked first by every handler; it is read from config on each reload, so a
     * reload overwrites a state set by the toggle subcommand.
     */
    private boolean enabled;
    private FileConfiguration config;
    private WebhookClient webhookClient;
    private boolean isFolia;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so the getConfig call below always has a
        // file to read.
        saveDefaultConfig();

        int pluginId = 22665;
        // Starts bStats metrics with the plugin's registered id; this is independent of the
        // configuration loaded next.
        new Metrics(this, pluginId);

        reloadConfiguration();

        checkFolia();
        // Handlers are registered only after the lists and webhook are loaded, so the first event
        // already sees a full map.
        getServer().getPluginManager().registerEvents(this, this);
        checkForUpdates();
    }

    /**
     * Word lists are loaded before the flag is read; handlers call getCombinedList, which needs
     * every category key present.
     */
    private void reloadConfiguration() {
        config = getConfig();
        loadBannedWords();
        initializeWebhook();
        enabled = config.getBoolean("enabled", true);
    }

    private void loadBannedWords() {
        bannedWordsMap.clear();
        // Every listed key is put in the map, even with no config entry, because an absent key
        // yields an empty list; getCombinedList and the add and remove checks rely on all keys
        // existing.
        List<String> categories = Arrays.asList("global", "chat", "sign", "book", "anvil", "command","displayname");
        for (String category : categories) {
            bannedWordsMap.put(category, config.getStringList("banned-words." + category));
        }
    }

    private void initializeWebhook() {
        // Closes any previous client before a reload; if the webhook is now disabled, the closed
        // client stays in the field, but sendWebhook checks webhookEnabled first.
        if (webhookClient != null) webhookClient.close();
        if (config.getBoolean("discord-webhook.enabled", false)) {
            String url = config.getString("discord-webhook.url");
            // A missing or empty URL leaves the webhook off even when it is enabled in config.
            if (url != null && !url.isEmpty()) {
                webhookClient = WebhookClient.withUrl(url);
                webhookEnabled = true;
                return;
            }
        }
        webhookEnabled = false;
    }

    /**
     * Detects Folia by probing for one of its classes; only the isFolia field and a log line are
     * set.
     */
    private boolean checkFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            getLogger().info("Folia detected - Using regionized scheduling");
            return true;
        } catch (ClassNotFoundException e) {
            isFolia = false;
            getLogger().info("Using standard Bukkit scheduling");
            return false;
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Chat handling stops early if the plugin is toggled off or the chat check is disabled
        // (default on).
        if (!enabled || !config.getBoolean("checks.chat.enabled", true)) return;
        
        List<String> combined = getCombinedList("chat");
        String bannedWord = findBannedWord(event.getMessage(), combined);

        if (bannedWord != null) {
            handleChatViolation(event, bannedWord, combined);
        }
    }

    private void handleChatViolation(AsyncPlayerChatEvent event, String bannedWord, List<String> wordList) {
        String punishment = config.getString("checks.chat.action", "CANCEL_EVENT");
        Player player = event.getPlayer();

        // CENSOR rewrites the message in place and lets it through. Any other action cancels the
        // message and applies the punishment on the main thread, because this chat event arrives
        // asynchronously and kicks or bans must not run there.
        if ("CENSOR".equals(punishment)) {
            event.setMessage(censorMessage(event.getMessage(), wordList));
        } else {
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this, () -> punishPlayer(player, punishment, "chat", bannedWord));
        }

        // The alert is sent in both branches, reporting the configured action name.
        sendWebhook("Chat", player, bannedWord, punishment);
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        if (!enabled || !config.getBoolean("checks.sign.enabled", true)) return;

        List<String> combined = getCombinedList("sign");
        boolean modified = false;

        // Each line is masked separately, and any changed line marks the sign as a violation. With
        // a non-CENSOR action the lines are still rewritten, but the event is cancelled.
        for (int i = 0; i < event.getLines().length; i++) {
            String original = event.getLine(i);
            String censored = censorMessage(original, combined);
            if (!original.equals(censored)) {
                event.setLine(i, censored);
                modified = true;
            }
        }

        if (modified) {
            String punishment = config.getString("checks.sign.action", "CANCEL_EVENT");
            if (!"CENSOR".equals(punishment)) {
                event.setCancelled(true);
                // No single word is tracked for signs, so %word% in the violation message becomes
                // empty and the alert reports "Multiple".
                punishPlayer(event.getPlayer(), punishment, "sign", "");
            }
            sendWebhook("Sign", event.getPlayer(), "Multiple", punishment);
        }
    }

    @EventHandler
    public void onPlayerEditBook(PlayerEditBookEvent event) {
        if (!enabled || !config.getBoolean("checks.book.enabled", true)) return;

        List<String> combined = getCombinedList("book");
        BookMeta meta = event.getNewBookMeta();
        boolean modified = false;

        // A book's title and pages are masked like sign lines. Pages are edited in a copy that is
        // written back only when something changed.
        if (meta.hasTitle()) {
            String censored = censorMessage(meta.getTitle(), combined);
            if (!censored.equals(meta.getTitle())) {
                meta.setTitle(censored);
                modified = true;
            }
        }

        List<String> pages = new ArrayList<>(meta.getPages());
        for (int i = 0; i < pages.size(); i++) {
            String censored = censorMessage(pages.get(i), combined);
            if (!censored.equals(pages.get(i))) {
                pages.set(i, censored);
                modified = true;
            }
        }

        if (modified) {
            meta.setPages(pages);
            // The edited meta is set back on the event so the CENSOR action stores the masked
            // text. Any other action then cancels the edit.
            event.setNewBookMeta(meta);

            String punishment = config.getString("checks.book.action", "CANCEL_EVENT");
            if (!"CENSOR".equals(punishment)) {
                event.setCancelled(true);
                punishPlayer(event.getPlayer(), punishment, "book", "");
            }
            sendWebhook("Book", event.getPlayer(), "Multiple", punishment);
        }
    }

    /**
     * Returns a new list with the global words first, then the category words, so global patterns
     * are tried first and callers never change the map's lists.
     */
    private List<String> getCombinedList(String category) {
        List<String> combined = new ArrayList<>(bannedWordsMap.get("global"));
        combined.addAll(bannedWordsMap.get(category));
        return combined;
    }

    /**
     * Returns the first entry, in list order, that matches anywhere in the text, or null for null
     * or empty text. Each entry is tried as a case-insensitive regex, and an entry that fails to
     * compile falls back to a case-insensitive substring test; for example, "[bad" cannot compile,
     * so "a [BAD] day" matches it literally.
     */
    private String findBannedWord(String text, List<String> wordList) {
        if (text == null || text.isEmpty()) return null;

        for (String pattern : wordList) {
            try {
                Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                if (regex.matcher(text).find()) {
                    return pattern;
                }
            } catch (PatternSyntaxException ex) {
                if (text.toLowerCase().contains(pattern.toLowerCase())) {
                    return pattern;
                }
            }
        }
        return null;
    }

    /**
     * Applies every entry in turn, so later patterns see the stars left by earlier ones. Each
     * regex match becomes stars of the same length: "da+ng" on "Daaang it" gives "****** it". An
     * entry that cannot compile is replaced as a quoted, case-insensitive literal, with stars
     * matching the entry's length.
     */
    private String censorMessage(String text, List<String> wordList) {
        for (String pattern : wordList) {
            try {
                Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                text = compiled.matcher(text).replaceAll(match -> 
                    String.join("", Collections.nCopies(match.group().length(), "*"))
                );
            } catch (PatternSyntaxException ex) {
                text = text.replaceAll("(?i)" + Pattern.quote(pattern), 
                    String.join("", Collections.nCopies(pattern.length(), "*")));
            }
        }
        return text;
    }

    private void punishPlayer(Player player, String punishment, String checkType, String bannedWord) {
        // The message key is the check type plus "-violation", e.g. "chat-violation", and %word%
        // inside it is filled with the matched entry.
        String message = getMessage(checkType + "-violation", "Violation detected").replace("%word%", bannedWord);

        switch (punishment.toUpperCase()) {
            case "IP_BAN":
                banPlayer(player, true, message);
                break;
            case "ACCOUNT_BAN":
                banPlayer(player, false, message);
                break;
            case "KICK":
                player.kickPlayer(message);
                break;
            case "RUN":
                executeCustomCommand(player, checkType, bannedWord);
                break;
            // Any other action, including CANCEL_EVENT and CENSOR, only sends the player the
            // prefixed violation message.
            default:
                player.sendMessage(getPrefixedMessage(message));
                break;
        }
    }

    /**
     * Fills {player} and {word} in the check's command template, with spaces removed from the
     * word: "kick {player} {word}" for Steve and "bad word" becomes "kick Steve badword". The
     * command is dispatched as the console on the next main-thread tick; an empty template only
     * logs a warning.
     */
    private void executeCustomCommand(Player player, String checkType, String bannedWord) {
        String commandTemplate = config.getString("checks." + checkType + ".command", "");
        
        if (commandTemplate.isEmpty()) {
            getLogger().warning("No command specified for run action in " + checkType + " check");
            return;
        }

        final String finalCommand = commandTemplate
                .replace("{player}", player.getName())
                .replace("{word}", bannedWord.replace(" ", ""));

        Bukkit.getScheduler().runTask(this, () -> {
            getLogger().info("Executing command: " + finalCommand);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
        });
    }

    /**
     * Both kinds of ban pass null for the expiry and the source, so the ban is permanent. The
     * player is then kicked with the same reason.
     */
    private void banPlayer(Player player, boolean ipBan, String reason) {
        if (ipBan) {
            // An IP ban stores the textual host address of the player's current connection.
            Bukkit.getBanList(BanList.Type.IP).addBan(
                player.getAddress().getAddress().getHostAddress(), reason, null, null
            );
        } else {
            Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), reason, null, null);
        }
        player.kickPlayer(reason);
    }

    private void sendWebhook(String checkType, Player player, String word, String action) {
        // Does nothing unless a webhook was set up on the last reload.
        if (!webhookEnabled || webhookClient == null) return;
        
        WebhookEmbed embed = new WebhookEmbedBuilder()
            .setColor(0x36393f)
            .setTitle(new WebhookEmbed.EmbedTitle("Security Alert", null))
            .setDescription("Banned word detected")
            .addField(new WebhookEmbed.EmbedField(false, "Player", player.getName()))
            .addField(new WebhookEmbed.EmbedField(false, "Check Type", checkType))
            .addField(new WebhookEmbed.EmbedField(false, "Word", "||" + word + "||"))
            .addField(new WebhookEmbed.EmbedField(false, "Action Taken", action))
            .setFooter(new WebhookEmbed.EmbedFooter("BannedWordsEffective", ""))
            .setTimestamp(Instant.now())
            .build();

        webhookClient.send(new WebhookMessageBuilder().addEmbeds(embed).build());
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!enabled || !config.getBoolean("checks.anvil.enabled", true)) return;
        
        List<String> combined = getCombinedList("anvil");
        // Only a result item with meta has a display name to check; without one, nothing happens.
        if (event.getResult() != null && event.getResult().hasItemMeta()) {
            String itemName = event.getResult().getItemMeta().getDisplayName();
            String bannedWord = findBannedWord(itemName, combined);
            
            if (bannedWord != null) {
                // A banned name clears the anvil output so the renamed item cannot be taken. The
                // alert records a fixed action text instead of the configured one.
                event.setResult(null);
                Player player = (Player) event.getView().getPlayer();
                punishPlayer(player, config.getString("checks.anvil.action", "CANCEL_EVENT"), "anvil", bannedWord);
                sendWebhook("Anvil", player, bannedWord, "Blocked item rename");
            }
        }
    }

    /**
     * Runs at the lowest priority so this check cancels a command before other listeners handle
     * it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!enabled || !config.getBoolean("checks.command.enabled", true)) return;
        
        String message = event.getMessage().toLowerCase();
        // Player command text includes the leading slash. The plugin's own commands, lower-cased,
        // are exempt so words can be added or removed through them.
        if (message.startsWith("/bwe ") || message.startsWith("/bannedwordseffective ")) {
            return;
        }

        List<String> combined = getCombinedList("command");
        String bannedWord = findBannedWord(event.getMessage(), combined);
        
        if (bannedWord != null) {
            event.setCancelled(true);
            punishPlayer(event.getPlayer(), config.getString("checks.command.action", "CANCEL_EVENT"), "command", bannedWord);
            sendWebhook("Command", event.getPlayer(), bannedWord, "Blocked command");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onServerCommand(ServerCommandEvent event) {
        if (!enabled || !config.getBoolean("checks.command.enabled", true)) return;
        
        String command = event.getCommand().toLowerCase();
        // Console command text has no leading slash, so the exemption prefixes omit it.
        if (command.startsWith("bwe ") || command.startsWith("bannedwordseffective ")) {
            return;
        }

        List<String> combined = getCombinedList("command");
        String bannedWord = findBannedWord(event.getCommand(), combined);
        
        if (bannedWord != null) {
            event.setCancelled(true);
            // A player is punished only when the sender is a player; otherwise the command is just
            // cancelled.
            if (event.getSender() instanceof Player) {
                punishPlayer((Player) event.getSender(), 
                    config.getString("checks.command.action", "CANCEL_EVENT"), "command", bannedWord);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every path returns true through its helper, so Bukkit never prints the command's usage
        // line.
        if (args.length == 0) return sendHelp(sender);

        switch (args[0].toLowerCase()) {
            case "reload":
                return reloadPlugin(sender);
            case "add":
                return addWord(sender, args);
            case "remove":
                return removeWord(sender, args);
            case "toggle":
                return togglePlugin(sender);
            default:
                return sendHelp(sender);
        }
    }

    private boolean reloadPlugin(CommandSender sender) {
        if (!sender.hasPermission("bwe.admin")) {
            sender.sendMessage(getPrefixedMessage("No permission!"));
            return true;
        }
        // reloadConfig re-reads the file from disk first; without it, reloadConfiguration would
        // rebuild from the cached copy.
        reloadConfig();
        reloadConfiguration();
        sender.sendMessage(getPrefixedMessage("Configuration reloaded!"));
        return true;
    }

    private boolean addWord(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(getPrefixedMessage("Usage: /bwe add <category> <word>"));
            return true;
        }

        // The category is lower-cased but the word keeps its case. The duplicate check is an exact
        // match, so "Bad" and "bad" can both be stored, even though matching ignores case.
        String category = args[1].toLowerCase();
        String word = args[2];

        if (!bannedWordsMap.containsKey(category)) {
            sender.sendMessage(getPrefixedMessage("Invalid category! Valid categories: global, chat, sign, book, anvil, command, displayname"));
            return true;
        }

        // The list is edited as a copy, saved to config and disk, and only then put in the map.
        List<String> words = new ArrayList<>(bannedWordsMap.get(category));
        if (!words.contains(word)) {
            words.add(word);
            config.set("banned-words." + category, words);
            saveConfig();
            bannedWordsMap.put(category, words);
            sender.sendMessage(getPrefixedMessage("Added '" + word + "' to " + category + " list"));
        } else {
            sender.sendMessage(getPrefixedMessage("Word already exists in " + category + " list"));
        }
        return true;
    }

    private boolean removeWord(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(getPrefixedMessage("Usage: /bwe remove <category> <word>"));
            return true;
        }

        String category = args[1].toLowerCase();
        String word = args[2];

        if (!bannedWordsMap.containsKey(category)) {
            sender.sendMessage(getPrefixedMessage("Invalid category!"));
            return true;
        }

        List<String> words = new ArrayList<>(bannedWordsMap.get(category));
        // List.remove drops only the first exact, case-sensitive occurrence; when nothing matched,
        // nothing is saved.
        if (words.remove(word)) {
            config.set("banned-words." + category, words);
            saveConfig();
            bannedWordsMap.put(category, words);
            sender.sendMessage(getPrefixedMessage("Removed '" + word + "' from " + category + " list"));
        } else {
            sender.sendMessage(getPrefixedMessage("Word not found in " + category + " list"));
        }
        return true;
    }

    /**
     * Flips the in-memory switch only; nothing is written to config.
     */
    private boolean togglePlugin(CommandSender sender) {
        enabled = !enabled;
        sender.sendMessage(getPrefixedMessage("Plugin " + (enabled ? "enabled" : "disabled")));
        return true;
    }

    private boolean sendHelp(CommandSender sender) {
        sender.sendMessage(getPrefixedMessage("Commands:"));
        sender.sendMessage(ChatColor.GOLD + "/bwe reload " + ChatColor.WHITE + "- Reload config");
        sender.sendMessage(ChatColor.GOLD + "/bwe add <category> <word> " + ChatColor.WHITE + "- Add banned word");
        sender.sendMessage(ChatColor.GOLD + "/bwe remove <category> <word> " + ChatColor.WHITE + "- Remove banned word");
        sender.sendMessage(ChatColor.GOLD + "/bwe toggle " + ChatColor.WHITE + "- Toggle plugin");
        return true;
    }

    private String getPrefixedMessage(String message) {
        // Adds the coloured BWE tag and turns '&' colour codes into chat colours.
        return ChatColor.translateAlternateColorCodes('&', "&8[&cBWE&8] &7" + message);
    }

    private String getMessage(String key, String def) {
        // Reads messages.<key>, falls back to the given default, and translates '&' colour codes.
        return ChatColor.translateAlternateColorCodes('&', 
            config.getString("messages." + key, def));
    }

    private void checkForUpdates() {
        // Runs off the main thread so the HTTP call cannot stall the server.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                    .url("https://api.modrinth.com/v2/project/bannedwordseffective/version")
                    .build();

                try (Response response = client.newCall(request).execute()) {
                    JSONArray versions = new JSONArray(response.body().string());
                    // Only the first version listed is compared, by plain string equality with the
                    // plugin's version, so any difference at all is logged as an update.
                    if (versions.length() > 0) {
                        String latest = versions.getJSONObject(0).getString("version_number");
                        if (!latest.equals(getDescription().getVersion())) {
                            getLogger().info("Update available: v" + latest);
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().warning("Update check failed: " + e.getMessage());
            }
        });
    }

    @Override
    public void onDisable() {
        // Releases the webhook client when the plugin shuts down.
        if (webhookClient != null) webhookClient.close();
    }
}
