// Stand-in for a Paper server (stubs/, not in the jar): loads the plug-in and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in that plugin.yml on the class path names, with its data folder in
 * plugins/&lt;name&gt;/ under the server folder, and takes console lines:
 * {@code join <name> [address]}, {@code quit <name>}, {@code perm <name> <node>},
 * {@code <name>: /<command line>}, {@code stop}, or else a console command. Everything sent to a
 * player or the console is printed as {@code [to <name>] <text>}.
 */
public final class StandInServer implements Server, PluginManager {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\S+): (/.*)");

    /**
     * A ban list entry as the server recorded it.
     */
    public record Ban(BanList.Type type, String target, String reason, String source) implements BanEntry { }

    private final File folder;
    private final Consumer<String> out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInScheduler scheduler = new StandInScheduler();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<Ban> bans = Collections.synchronizedList(new ArrayList<>());
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(Component message) { print("[to CONSOLE] " + text(message)); }

        @Override
        public String getName() { return "CONSOLE"; }

        // Every node is granted to the console here, even one whose plugin.yml default is false; a
        // real server treats the console as an op, so such a node is refused.
        @Override
        public boolean hasPermission(String name) { return true; }
    };
    private JavaPlugin plugin;
    private volatile boolean running;

    /**
     * A server in this folder that prints each output line to {@code out}.
     */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out    = out;
    }

    /**
     * Starts a server in the folder given as the first argument (default server/) and runs console
     * lines from standard input until {@code stop} or the end of input.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"),
                System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // The end of input stops the server below.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        server.start();
        reader.start();
        long nextTick = System.nanoTime();
        while (server.running) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) server.line(line);
            if (System.nanoTime() >= nextTick) {
                server.scheduler.tick();
                nextTick += 50_000_000L;
            }
        }
    }

    /**
     * Reads plugin.yml, registers its commands and permissions and enables the plug-in.
     */
    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException, IOException {
        Bukkit.setServer(this);
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml is not on the class path");
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, props) -> {
            PluginCommand command = new PluginCommand(name);
            if (props != null && props.get("aliases") instanceof List<?> aliases)
                command.setAliases(aliases.stream().map(String::valueOf).toList());
            commandMap.register(description.getName(), command);
        });
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, props) -> {
            if (props != null && props.get("default") != null)
                permissionDefaults.put(node, String.valueOf(props.get("default")).toLowerCase(Locale.ROOT));
        });
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()),
                logger(description.getName()));
        running = true;
        plugin.setEnabled(true);
    }

    /**
     * Handles one console line.
     */
    public void line(String raw) {
        String line = raw.trim();
        String[] words = line.split("\\s+");
        Matcher player = PLAYER_LINE.matcher(line);
        try {
            if (line.isEmpty()) return;
            if (player.matches()) command(player.group(1), player.group(2));
            else if (words[0].equals("join") && (words.length == 2 || words.length == 3))
                join(words[1], words.length == 3 ? words[2] : "127.0.0.1");
            else if (words[0].equals("quit") && words.length == 2) quit(online.get(key(words[1])), "");
            else if (words[0].equals("perm") && words.length == 3) grant(words[1], words[2]);
            else if (line.equals("stop")) stop();
            else dispatchCommand(console, line);
        } catch (RuntimeException ex) {
            print("[SEVERE] Error while handling '" + line + "': " + ex);
        }
    }

    /**
     * Lets queued tasks finish, disables the plug-in and stops all timers.
     */
    public void stop() {
        if (!running) return;
        scheduler.settle();
        running = false;
        plugin.setEnabled(false);
        scheduler.cancelAll();
    }

    private void command(String name, String message) {
        StandInPlayer player = online.get(key(name));
        if (player == null) { print(name + " is not online."); return; }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        callEvent(event);
        if (!event.isCancelled()) dispatchCommand(player, event.getMessage().substring(1));
    }

    private void join(String name, String address) {
        if (online.containsKey(key(name))) { print(name + " is already online."); return; }
        StandInPlayer player = new StandInPlayer(this, name, new InetSocketAddress(address, 0));
        online.put(key(name), player);
        print(name + " joined the game from " + address + ".");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player, String reason) {
        if (player == null || online.remove(key(player.getName())) == null) return;
        callEvent(new PlayerQuitEvent(player));
        print(player.getName() + " left the game" + reason + ".");
    }

    void kick(StandInPlayer player, Component message) {
        quit(player, " (kicked: " + text(message) + ")");
    }

    private void grant(String name, String node) {
        StandInPlayer player = online.get(key(name));
        if (player == null) { print(name + " is not online."); return; }
        player.grants.add(node);
        print("Granted " + node + " to " + name + ".");
    }

    /**
     * An explicit grant, else the permission's default in plugin.yml, else op.
     */
    boolean hasPermission(StandInPlayer player, String node) {
        if (player.grants.contains(node)) return true;
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !player.isOp();
            default -> player.isOp();
        };
    }

    private void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                Throwable cause = ex instanceof InvocationTargetException ite ? ite.getCause() : ex;
                print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": " + cause);
            }
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        return logger;
    }

    void print(String line) {
        output.add(line);
        out.accept(line);
    }

    static String text(Component message) {
        return LegacyComponentSerializer.legacySection().serialize(message).replaceAll("§.", "");
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    public boolean isOp(String name) { return ops.contains(offlineUuid(name)); }

    void setOp(String name, boolean value) {
        if (value) ops.add(offlineUuid(name)); else ops.remove(offlineUuid(name));
    }

    /**
     * Every line printed so far.
     */
    public List<String> getOutput() {
        synchronized (output) { return new ArrayList<>(output); }
    }

    public List<Ban> getBans() {
        synchronized (bans) { return new ArrayList<>(bans); }
    }

    public JavaPlugin getPlugin() { return plugin; }

    /**
     * Public so that plug-ins can find it by reflection, as on a real server.
     */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are scanned, and handlers are called in
        // registration order with no priority or ignoreCancelled handling; Bukkit also finds
        // non-public handler methods and orders handlers by priority.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
                handlers.add(Map.entry(listener, method));
    }

    /**
     * The online player of that name, else an offline player with the offline-mode UUID.
     */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = online.get(key(name));
        if (player != null) return player;
        return new OfflinePlayer() {
            @Override
            public String getName() { return name; }

            @Override
            public UUID getUniqueId() { return offlineUuid(name); }

            @Override
            public void setOp(boolean value) { StandInServer.this.setOp(name, value); }
        };
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        // The returned list only records and prints each ban: the expiry is dropped and nothing is
        // saved to disk, whereas Paper keeps the expiry and stores the ban in its ban file.
        return (String target, String reason, Date expires, String source) -> {
            Ban ban = new Ban(type, target, reason, source);
            bans.add(ban);
            print("[ban " + type + "] " + target + ": " + reason + " (by " + source + ")");
            return ban;
        };
    }

    /**
     * Runs the line through the command map; an unknown command is reported to the sender.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage(Component.text("Unknown command: " + commandLine));
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public int broadcast(Component message) {
        // Every online player receives the message; Paper sends such a broadcast only to senders
        // holding the users' broadcast permission, and counts only those.
        List<CommandSender> receivers = new ArrayList<>(online.values());
        receivers.add(console);
        receivers.forEach(receiver -> receiver.sendMessage(message));
        return receivers.size();
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }
}
