// Stand-in for the server API, not a server: loads plugins/*.jar and turns console lines into events (README.md).
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server implements BukkitScheduler {
    final CommandSender console = new CommandSender("CONSOLE");
    public final Thread primaryThread = Thread.currentThread();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final File pluginsFolder;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        for (File jar : server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop"); ) {
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    public static void print(String text) { System.out.println(text.replaceAll("\u00a7.", "")); }

    public void load(File jarOrFolder) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(jarOrFolder, pluginsFolder);
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    public void stop() { plugins.forEach(plugin -> plugin.setEnabled(false)); }

    public void handle(String line) {
        String[] words = (line + "  ").split(" ", 3);
        String text = words[2].trim();
        Player player = line.startsWith("@") ? players.computeIfAbsent(words[0].substring(1), Player::new) : null;
        if (player == null) {
            ServerCommandEvent event = callEvent(new ServerCommandEvent(console, line));
            if (!event.isCancelled()) dispatch(console, event.getCommand());
        } else if (words[1].startsWith("/")) {
            PlayerCommandPreprocessEvent event = callEvent(new PlayerCommandPreprocessEvent(player, line.substring(words[0].length() + 1)));
            if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
        } else if (words[1].equals("chat")) {
            AsyncPlayerChatEvent event = CompletableFuture.supplyAsync(() -> callEvent(new AsyncPlayerChatEvent(player, text))).join();
            if (!event.isCancelled()) print("<" + player.getName() + "> " + event.getMessage());
        } else if (words[1].equals("sign")) {
            SignChangeEvent event = callEvent(new SignChangeEvent(player, Arrays.copyOf((text + "|||").split("\\|", -1), 4)));
            print(event.isCancelled() ? "Sign change cancelled" : "Sign: " + String.join("|", event.getLines()));
        } else if (words[1].equals("book")) {
            List<String> pages = new ArrayList<>(Arrays.asList(text.split("\\|", -1)));
            PlayerEditBookEvent event = callEvent(new PlayerEditBookEvent(player, new BookMeta(pages.remove(0), pages)));
            BookMeta book = event.getNewBookMeta();
            print(event.isCancelled() ? "Book edit cancelled" : "Book: " + book.getTitle() + "|" + String.join("|", book.getPages()));
        } else if (words[1].equals("anvil")) {
            ItemStack result = callEvent(new PrepareAnvilEvent(player, new ItemStack(new ItemMeta(text)))).getResult();
            print("Anvil result: " + (result == null ? "none" : result.getItemMeta().getDisplayName()));
        }
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /**
     * Returns true once a plugin command name or alias matches, whatever onCommand returns; Bukkit
     * would send the command's usage on false.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        for (JavaPlugin plugin : plugins) {
            for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
                List<?> aliases = (List<?>) command.getValue().getOrDefault("aliases", List.of());
                if (command.getKey().equalsIgnoreCase(words[0]) || aliases.contains(words[0].toLowerCase())) {
                    plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
                    return true;
                }
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    /**
     * Returns the event, where Bukkit's callEvent returns nothing; handlers of every plugin share
     * one list.
     */
    public <T extends Event> T callEvent(T event) {
        for (Map.Entry<Method, Listener> handler : handlers) {
            try {
                if (handler.getKey().getParameterTypes()[0].isInstance(event)) handler.getKey().invoke(handler.getValue(), event);
            } catch (ReflectiveOperationException e) {
                print("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            }
        }
        return event;
    }

    /**
     * The plugin argument is ignored. List.sort is stable, so handlers of equal priority keep
     * registration order.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(method, listener));
        }
        handlers.sort(Comparator.comparing(handler -> handler.getKey().getAnnotation(EventHandler.class).priority()));
    }

    public Server getPluginManager() { return this; }

    public Collection<Player> getOnlinePlayers() { return players.values(); }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
        return null;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Returns null and starts a new thread for each task.
        new Thread(task).start();
        return null;
    }
}
