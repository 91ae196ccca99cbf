// Stand-in server: loads plug-ins from plugin.yml, runs their commands, players, events and tasks, and prints what players and the console see.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final List<String> KNOWN_STAND_INS = List.of("PlaceholderAPI", "voicechat", "LuckPerms");

    /** A player this server has seen (or, if not, their offline-mode id). */
    private record Known(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
    }

    private final Path root;
    private final Consumer<String> out;
    private final Set<String> standIns = new LinkedHashSet<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this::log);
    private final Messenger messenger = new Messenger();
    private final ServicesManager services = new ServicesManager();
    private final PluginManager pluginManager;
    private final ConsoleCommandSender console = new ConsoleCommandSender(message -> print("[console] " + plain(message)));
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<JavaPlugin> enableAttempted = ConcurrentHashMap.newKeySet();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Set<Player> leaving = ConcurrentHashMap.newKeySet();
    private final Map<String, Known> seen = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final VoiceChat voiceChat;

    public StandInServer(Path root, Set<String> standIns, Consumer<String> out) {
        this.root = root;
        this.out = out;
        standIns.forEach(name -> this.standIns.add(KNOWN_STAND_INS.stream().filter(name::equalsIgnoreCase).findFirst().orElse(name)));
        pluginManager = new PluginManager(this.standIns, scheduler, messenger, this::log);
        voiceChat = this.standIns.contains("voicechat") ? new VoiceChat(this) : null;
        if (voiceChat != null) {
            services.register(BukkitVoicechatService.class, voiceChat);
        }
        PlaceholderAPI.unregisterAll();
        Bukkit.setServer(this);
    }

    // ---- plug-ins

    public void loadPlugins() {
        try (Stream<Path> files = Files.list(root.resolve("plugins"))) {
            files.filter(file -> file.toString().endsWith(".jar")).sorted().forEach(jar -> {
                try {
                    loadPlugin(jar);
                } catch (RuntimeException exception) {
                    log("SEVERE: Could not load '" + jar + "': " + exception.getMessage());
                }
            });
        } catch (NoSuchFileException missing) {
            log("WARNING: No plugins folder in " + root.toAbsolutePath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        enablePlugins();
    }

    public JavaPlugin loadPlugin(Path jarOrClassesDir) {
        try {
            // The plug-in's own classes come from its jar or folder first, so each load gets fresh ones.
            URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesDir.toUri().toURL()}, StandInServer.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> loaded = findLoadedClass(name);
                        if (loaded != null) {
                            return loaded;
                        }
                        // The plug-in's jar is searched before the server's class path, so the
                        // plug-in's copy of a shared class wins; Bukkit's plug-in loader asks its
                        // parent loader first.
                        try {
                            return findClass(name);
                        } catch (ClassNotFoundException notInPlugin) {
                            return super.loadClass(name, resolve);
                        }
                    }
                }
            };
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("No plugin.yml in " + jarOrClassesDir);
            }
            Map<?, ?> raw;
            try (InputStream in = yml.openStream()) {
                raw = new Yaml().load(in);
            }
            PluginDescriptionFile description = new PluginDescriptionFile(raw);
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, root.resolve("plugins").resolve(description.getName()).toFile(), loader);
            String namespace = description.getName().toLowerCase(Locale.ROOT) + ":";
            description.getCommands().forEach((key, value) -> {
                Map<?, ?> properties = value instanceof Map<?, ?> map ? map : Map.of();
                List<String> aliases = PluginDescriptionFile.list(properties.get("aliases"));
                Object usage = properties.get("usage");
                PluginCommand command = new PluginCommand(key.toString(), usage == null ? "" : usage.toString(), plugin);
                // Whichever plug-in loads first keeps a bare label, main name or alias alike;
                // Bukkit lets a later plug-in's main name take a bare label that is only another
                // plug-in's alias.
                for (String label : Stream.concat(Stream.of(key.toString()), aliases.stream()).map(label -> label.toLowerCase(Locale.ROOT)).toList()) {
                    commands.putIfAbsent(label, command);
                    commands.put(namespace + label, command);
                }
            });
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load plug-in from " + jarOrClassesDir + ": " + exception, exception);
        }
    }

    /** Enables loaded plug-ins in softdepend order (the stand-ins count as enabled already), then starts voice chat. */
    public void enablePlugins() {
        List<JavaPlugin> pending = new ArrayList<>(pluginManager.getPlugins());
        pending.removeIf(enableAttempted::contains);
        while (!pending.isEmpty()) {
            // Only softdepend orders enabling here; Bukkit also orders by depend and loadbefore,
            // and refuses a plug-in whose depend is missing.
            JavaPlugin next = pending.stream()
                    .filter(plugin -> plugin.getDescription().getSoftDepend().stream().noneMatch(dependency -> pending.stream().anyMatch(other -> other.getName().equals(dependency))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            enableAttempted.add(next);
            pluginManager.enablePlugin(next);
        }
        if (voiceChat != null) {
            voiceChat.start();
        }
    }

    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int index = plugins.size() - 1; index >= 0; index--) {
            pluginManager.disablePlugin(plugins.get(index));
        }
    }

    public PluginCommand pluginCommand(JavaPlugin plugin, String name) {
        // Only the bare label is looked up, so a plug-in whose label an earlier plug-in holds gets
        // null; Bukkit's getCommand then tries the plug-in's namespaced label.
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    // ---- players

    public Player join(String name, String ip) {
        UUID id = offlineId(name);
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Bad address " + ip, exception);
        }
        // Fired on the calling thread rather than asynchronously as on a real server, and no
        // PlayerLoginEvent follows an allowed login.
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, id);
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[login refused " + name + "] " + plain(login.kickMessage()));
            return null;
        }
        Player previous = getPlayerExact(name);
        if (previous != null) {
            previous.kick(Component.text("You logged in from another location"));
        }
        Player player = new Player(this, id, name, new InetSocketAddress(address, 0), new Location(world("world"), 0.5, 64, 0.5));
        seen.put(name.toLowerCase(Locale.ROOT), new Known(id, name, true));
        online.add(player);
        PlayerJoinEvent join = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(join);
        if (join.joinMessage() != null) {
            broadcast(join.joinMessage());
        }
        return player;
    }

    /** Bukkit's offline-mode id for a name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void quit(String name) {
        disconnect(require(name), null);
    }

    /** Takes a player off the server: prints the kick screen (if kicked), fires the quit event, then broadcasts its message. */
    public void disconnect(Player player, Component kickScreen) {
        if (!player.isOnline() || !leaving.add(player)) {
            return;
        }
        if (kickScreen != null) {
            print("[kick " + player.getName() + "] " + plain(kickScreen));
        }
        PlayerQuitEvent quit = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW),
            kickScreen == null ? PlayerQuitEvent.QuitReason.DISCONNECTED : PlayerQuitEvent.QuitReason.KICKED);
        pluginManager.callEvent(quit);
        online.remove(player);
        leaving.remove(player);
        player.closeInventory();
        if (quit.quitMessage() != null) {
            broadcast(quit.quitMessage());
        }
    }

    public void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    public void grant(String name, String node) {
        grants.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> ConcurrentHashMap.newKeySet()).add(node.toLowerCase(Locale.ROOT));
    }

    private boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Like Bukkit: nodes granted to the player and plugin.yml permissions whose default applies (true, false, op,
     * not op), each with its children; any other node is held by ops only.
     */
    public boolean permitted(Player player, String node) {
        boolean op = isOp(player.getName());
        Map<String, Map<?, ?>> declared = new HashMap<>();
        pluginManager.getPlugins().forEach(plugin -> plugin.getDescription().getPermissions().forEach((key, value) ->
                declared.put(key.toString().toLowerCase(Locale.ROOT), value instanceof Map<?, ?> map ? map : Map.of())));
        Map<String, Boolean> effective = new HashMap<>();
        declared.forEach((name, properties) -> {
            String fallback = String.valueOf(properties.containsKey("default") ? properties.get("default") : "op").toLowerCase(Locale.ROOT);
            boolean applies = switch (fallback) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op", "notop" -> !op;
                default -> op;
            };
            if (applies) {
                apply(name, true, declared, effective, new HashSet<>());
            }
        });
        grants.getOrDefault(player.getName().toLowerCase(Locale.ROOT), Set.of()).forEach(granted -> apply(granted, true, declared, effective, new HashSet<>()));
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(key);
        return value != null ? value : op && !declared.containsKey(key);
    }

    private static void apply(String node, boolean value, Map<String, Map<?, ?>> declared, Map<String, Boolean> effective, Set<String> visited) {
        if (!visited.add(node)) {
            return;
        }
        effective.put(node, value);
        Object children = declared.getOrDefault(node, Map.of()).get("children");
        if (children instanceof Map<?, ?> map) {
            map.forEach((child, inherit) -> apply(child.toString().toLowerCase(Locale.ROOT), Boolean.parseBoolean(String.valueOf(inherit)) == value, declared, effective, visited));
        } else {
            PluginDescriptionFile.list(children).forEach(child -> apply(child.toLowerCase(Locale.ROOT), value, declared, effective, visited));
        }
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    Player require(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    // ---- what players and the console do

    public ConsoleCommandSender console() {
        return console;
    }

    /** A typed command line: a player's goes through PlayerCommandPreprocessEvent first. */
    public boolean dispatch(CommandSender sender, String line) {
        String commandLine = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + commandLine);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            commandLine = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        }
        return dispatchCommand(sender, commandLine);
    }

    public void chat(String name, String text) {
        Player player = require(name);
        // Fired on the main thread, while Paper fires AsyncChatEvent off it; every online player
        // and the console then get a fixed "<name> message" line, where Paper lets listeners
        // choose viewers and a renderer.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            Component line = Component.text("<" + player.getName() + "> ").append(event.message());
            online.forEach(receiver -> receiver.sendMessage(line));
            console.sendMessage(line);
        }
    }

    public void click(String name, int slot) {
        Player player = require(name);
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        pluginManager.callEvent(new InventoryClickEvent(view, player, slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null));
    }

    public void move(String name, double x, double y, double z) {
        Player player = require(name);
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.getWorld(), x, y, z));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.teleport(event.getTo());
        }
    }

    public void changeWorld(String name, String world) {
        require(name).teleport(new Location(world(world), 0.5, 64, 0.5));
    }

    /** "/ban St" asks the ban command's completer with args ["St"]; a line without a space completes command names. */
    public List<String> tab(String name, String partialCommandLine) {
        Player player = require(name);
        String line = partialCommandLine.startsWith("/") ? partialCommandLine.substring(1) : partialCommandLine;
        int space = line.indexOf(' ');
        List<String> result;
        if (space < 0) {
            // Every plug-in command is offered without a permission check, namespaced labels are
            // left out and no TabCompleteEvent is fired; Bukkit offers only commands the player
            // may use, namespaced ones included.
            result = commands.keySet().stream().filter(label -> !label.contains(":") && label.startsWith(line.toLowerCase(Locale.ROOT))).sorted().toList();
        } else {
            PluginCommand command = commands.get(line.substring(0, space).toLowerCase(Locale.ROOT));
            result = command == null ? List.of() : command.tabComplete(player, line.substring(0, space), line.substring(space + 1).split(" ", -1));
        }
        print("[tab " + name + "] " + String.join(", ", result));
        return result;
    }

    public String papi(String name, String text) {
        String result = PlaceholderAPI.setPlaceholders(getOfflinePlayer(name), text);
        print("[papi " + name + "] " + result);
        return result;
    }

    public boolean speak(String name) {
        boolean delivered = voiceChat != null && voiceChat.speak(require(name));
        print("[speak " + name + "] " + (delivered ? "delivered" : "dropped"));
        return delivered;
    }

    public boolean hear(String name) {
        boolean delivered = voiceChat != null && voiceChat.hear(require(name));
        print("[hear " + name + "] " + (delivered ? "delivered" : "dropped"));
        return delivered;
    }

    public void runTasks() {
        try {
            while (scheduler.runNext(150)) {
                // keep draining until the queue has been idle for 150 ms
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- output

    public synchronized void print(String line) {
        out.accept(line.replace("\r", "").replace("\n", " | "));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void log(String levelAndMessage) {
        print("[Server] " + levelAndMessage);
    }

    // ---- org.bukkit.Server

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        Known known = seen.get(name.toLowerCase(Locale.ROOT));
        // A name never seen gets its offline-mode id at once; Bukkit may make a blocking web
        // request to resolve it.
        return known != null ? known : new Known(offlineId(name), name, false);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    /** Runs a command line (no leading "/") with no preprocess event, as Bukkit.dispatchCommand does. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public int broadcast(Component message) {
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }

    @Override
    public Inventory createInventory(Player owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 up to 54, not " + size);
        }
        return new Inventory(size, title);
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new PlayerProfile(null, name);
    }
}
