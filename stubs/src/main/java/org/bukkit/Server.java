/*
 * Stand-in for the game server, not the real one: it does only the host's part for plugins. It
 * loads each plugin from its plugin.yml (a jar in plugins/, or a classes folder), gives it
 * plugins/<name>/ as its data folder, registers its commands and enables it. Every task and every
 * console line runs on one main thread at 20 ticks a second. Players exist by name through the
 * console lines that handle() reads; messages are printed as plain text after the recipient's
 * name, followed by their click and hover targets.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.PluginMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.GlobalRegionScheduler;

public class Server {
    private final PrintStream out;
    private final File pluginsDir;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "Server thread"));
    private final GlobalRegionScheduler global = new GlobalRegionScheduler(this::later);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    };

    public Server(PrintStream out, File pluginsDir) {
        this.out = out;
        this.pluginsDir = pluginsDir;
        Bukkit.setServer(this);
    }

    public String getName() {
        return "Server stand-in";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    GlobalRegionScheduler getGlobalRegionScheduler() {
        return global;
    }

    Collection<Player> getOnlinePlayers() {
        // A copy taken now; Bukkit returns a live, unmodifiable view of the online players
        // instead.
        return List.copyOf(online.values());
    }

    Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    CommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line: a plugin's command, or else one the server itself runs (printed). */
    boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            // An unknown command is only echoed and counts as handled here, whereas Bukkit sends
            // the sender an unknown-command message and returns false.
            out.println("[server] " + sender.getName() + " ran: " + line);
            return true;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void later(long ticks, Runnable task) {
        main.schedule(() -> guarded(task), ticks * 50, TimeUnit.MILLISECONDS);
    }

    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            out.println("[server] a task failed: " + e);
            e.printStackTrace(out);
        }
    }

    /** Runs the task on the main thread and waits for it. */
    private void onMain(Runnable task) {
        try {
            main.submit(() -> guarded(task)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads and enables every jar in the plugins folder. */
    public void loadPlugins() throws IOException {
        File[] jars = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                load(jar);
            }
        }
    }

    /** Loads one plugin from a jar or a classes folder through its plugin.yml, and enables it. */
    public void load(File source) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()},
                Server.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException(source + " holds no plugin.yml");
        }
        YamlConfiguration desc;
        try (var in = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            desc = YamlConfiguration.loadConfiguration(in);
        }
        String name = desc.getString("name");
        Map<String, PluginCommand> own = new HashMap<>();
        ConfigurationSection declared = desc.getConfigurationSection("commands");
        if (declared != null) {
            for (String c : declared.getKeys(false)) {
                own.put(c, new PluginCommand(c));
            }
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(logHandler(name));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass(desc.getString("main")).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("cannot start the main class of " + source, e);
        }
        plugin.init(this, new PluginMeta(name, desc.getString("version")), new File(pluginsDir, name),
                loader, logger, own);
        onMain(() -> {
            out.println("[server] Enabling " + name + " v" + desc.getString("version"));
            commands.putAll(own);
            plugins.add(plugin);
            plugin.onEnable();
        });
    }

    private Handler logHandler(String name) {
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                out.println("[" + name + "] " + r.getLevel() + ": " + getFormatter().formatMessage(r));
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        };
        h.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                return formatMessage(r);
            }
        });
        return h;
    }

    /** Disables every plugin, then stops the main thread. */
    public void stop() {
        onMain(() -> {
            for (JavaPlugin p : plugins) {
                out.println("[server] Disabling " + p.getPluginMeta().getName());
                p.onDisable();
            }
            plugins.clear();
        });
        main.shutdownNow();
    }

    /**
     * One console line: {@code join <name> [locale]}, {@code quit <name>}, {@code op <name>},
     * {@code perm <name> <node>}, {@code <name>: /<command> args}, {@code tab <name|console>
     * /<command> partial}, {@code stop}, or else a console command. False after stop.
     */
    public boolean handle(String line) {
        String[] w = line.trim().split(" ");
        if (line.isBlank()) {
            return true;
        }
        if (w[0].equals("stop")) {
            stop();
            return false;
        }
        onMain(() -> {
            if (w[0].equals("join") && w.length >= 2) {
                join(w[1], w.length > 2 ? Locale.forLanguageTag(w[2].replace('_', '-')) : Locale.US);
            } else if (w[0].equals("quit") && w.length == 2) {
                // Leaving fires no event here; Bukkit calls the PlayerQuitEvent listeners when a
                // player quits.
                Player p = online.remove(w[1].toLowerCase(Locale.ROOT));
                if (p != null) {
                    p.quit();
                }
                out.println("[server] " + w[1] + " left");
            } else if (w[0].equals("op") && w.length == 2) {
                ops.add(w[1].toLowerCase(Locale.ROOT));
                out.println("[server] " + w[1] + " is op");
            } else if (w[0].equals("perm") && w.length == 3) {
                grants.computeIfAbsent(w[1].toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(w[2]);
                out.println("[server] " + w[1] + " has " + w[2]);
            } else if (w[0].equals("tab") && w.length >= 3 && w[2].startsWith("/")) {
                tab(w[1], line.substring(line.indexOf('/') + 1));
            } else if (w[0].endsWith(":") && w.length >= 2 && w[1].startsWith("/")) {
                Player p = online.get(w[0].substring(0, w[0].length() - 1).toLowerCase(Locale.ROOT));
                if (p == null) {
                    out.println("[server] " + w[0] + " is not online");
                } else {
                    dispatchCommand(p, line.substring(line.indexOf('/') + 1));
                }
            } else {
                dispatchCommand(console, line.trim());
            }
        });
        return true;
    }

    private void join(String name, Locale locale) {
        String key = name.toLowerCase(Locale.ROOT);
        // A player holds a node here only when made op or granted it by a perm line; Bukkit also
        // gives every player the nodes a plugin.yml declares with default true, and keeps nodes
        // declared with default false from ops.
        Player p = new Player(name, locale,
                node -> ops.contains(key) || grants.getOrDefault(key, Set.of()).contains(node),
                this::print, this::later);
        online.put(key, p);
        out.println("[server] " + name + " joined (" + p.getUniqueId() + ")");
        PlayerJoinEvent event = new PlayerJoinEvent(p);
        for (Listener l : pluginManager.listeners()) {
            // Only public methods count here, and only a join event is ever sent, with no
            // priorities; Bukkit also finds non-public handler methods and orders handlers by
            // priority.
            for (Method m : l.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(l, event);
                    } catch (ReflectiveOperationException e) {
                        out.println("[server] " + m + " failed: " + e.getCause());
                    }
                }
            }
        }
    }

    private void tab(String who, String typed) {
        CommandSender sender = who.equalsIgnoreCase("console") ? console : online.get(who.toLowerCase(Locale.ROOT));
        String[] words = typed.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (sender == null || command == null || words.length < 2) {
            out.println("[tab] (nothing)");
            return;
        }
        List<String> options = command.complete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        out.println("[tab] " + (options.isEmpty() ? "(nothing)" : String.join(", ", options)));
    }

    /** Prints a message as plain text, then the click and hover targets it carries. */
    private void print(String to, Component message) {
        StringBuilder line = new StringBuilder("[" + to + "] ")
                .append(PlainTextComponentSerializer.plainText().serialize(message));
        Set<String> targets = new LinkedHashSet<>();
        targets(message, targets);
        targets.forEach(t -> line.append("  <").append(t).append('>'));
        out.println(line);
    }

    private static void targets(Component c, Set<String> into) {
        if (c.clickEvent() != null) {
            into.add(c.clickEvent().action() + " " + c.clickEvent().value());
        }
        if (c.hoverEvent() != null && c.hoverEvent().value() instanceof Component hover) {
            into.add("hover " + PlainTextComponentSerializer.plainText().serialize(hover));
        }
        c.children().forEach(child -> targets(child, into));
    }
}
