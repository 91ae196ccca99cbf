// Stand-in for Bukkit's org.bukkit.entity.Player: an online player of the stand-in server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

public final class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final InetSocketAddress address;
    private final Inventory inventory = new Inventory(36, Component.text("Inventory"));
    private final Inventory enderChest = new Inventory(27, Component.text("Ender Chest"));
    private final InventoryView craftingView = new InventoryView(inventory, Component.text("Crafting"));
    private final Map<UUID, Set<Plugin>> hiddenBy = new ConcurrentHashMap<>();
    private final Set<UUID> unlisted = ConcurrentHashMap.newKeySet();
    private Location location;
    private InventoryView view = craftingView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean invulnerable;
    private String playerListName;
    private int playerListOrder;

    public Player(StandInServer server, UUID id, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.address = address;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Always true, even on a first join, where Bukkit answers false for a player with no saved
     * data.
     */
    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.permitted(this, node);
    }

    @Override
    public void sendMessage(Component message) {
        if (isOnline()) {
            server.print("[" + name + "] " + StandInServer.plain(message));
        }
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Fires no PlayerTeleportEvent, so the move cannot be cancelled, unlike Bukkit; only
     * PlayerChangedWorldEvent is called, and only on a world change.
     */
    public boolean teleport(Location to) {
        World from = location.getWorld();
        location = to;
        if (from != to.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    public void kick(Component reason) {
        server.disconnect(this, reason);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * Fires no PlayerGameModeChangeEvent, unlike Bukkit.
     */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        flying &= allow;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean value) {
        invulnerable = value;
    }

    public String getPlayerListName() {
        return playerListName == null ? name : playerListName;
    }

    public void setPlayerListName(String listName) {
        playerListName = listName;
    }

    public int getPlayerListOrder() {
        return playerListOrder;
    }

    public void setPlayerListOrder(int order) {
        playerListOrder = order;
    }

    /**
     * Hiding oneself is recorded here, whereas Bukkit ignores it.
     */
    public void hidePlayer(Plugin plugin, Player other) {
        hiddenBy.computeIfAbsent(other.id, key -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public void showPlayer(Plugin plugin, Player other) {
        hiddenBy.computeIfPresent(other.id, (key, plugins) -> plugins.remove(plugin) && plugins.isEmpty() ? null : plugins);
    }

    public boolean canSee(Player other) {
        return !hiddenBy.containsKey(other.id);
    }

    public boolean listPlayer(Player other) {
        return unlisted.remove(other.id);
    }

    public boolean unlistPlayer(Player other) {
        return unlisted.add(other.id);
    }

    public boolean isListed(Player other) {
        return canSee(other) && !unlisted.contains(other.id);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    /**
     * Fires no InventoryOpenEvent or InventoryCloseEvent, unlike Bukkit; it prints the title and
     * filled slots instead.
     */
    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, top.title());
        StringBuilder line = new StringBuilder("[inventory " + name + "] " + StandInServer.plain(top.title()) + ":");
        String separator = " ";
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                String itemName = item.hasItemMeta() && item.getItemMeta().displayName() != null
                        ? StandInServer.plain(item.getItemMeta().displayName()) : item.getType().name();
                line.append(separator).append(slot).append('=').append(itemName);
                separator = ", ";
            }
        }
        server.print(line.toString());
        return view;
    }

    /**
     * Fires no InventoryCloseEvent, unlike Bukkit.
     */
    public void closeInventory() {
        view = craftingView;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            // Bukkit throws ChannelNotRegisteredException here, not IllegalArgumentException; the
            // payload below is printed rather than sent.
            throw new IllegalArgumentException("Plugin not registered to send on channel " + channel);
        }
        StringBuilder text = new StringBuilder();
        for (byte value : message) {
            text.append(value >= 32 && value < 127 ? (char) value : '.');
        }
        server.print("[plugin message " + channel + " via " + name + "] " + text);
    }
}
