/*
 * Builds the moderation menus as chest inventories (player tools, reports, history, logs,
 * punishment presets, confirmation) and switches players in and out of an in-memory staff mode.
 * Each clickable item stores its meaning in its persistent data container under keys namespaced to
 * the plugin. The public getters read those keys back from a clicked item, so menu building and
 * click handling agree only through these keys and the action strings written here. Two maps keyed
 * by player UUID hold state that is lost on restart: each player's report filter view and each
 * staff-mode player's saved state. Menus are recognised by the plain text of their title, which
 * always starts with the NorbeLix prefix.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.model.ModerationLog;
import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.model.Report;
import dev.norbelix.model.ReportView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffToolService {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Log dates use the server's default time zone at minute precision, so the same timestamp can
     * display differently on hosts set to different zones.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final NorbeLixConfig config;
    private final LoggingService logging;
    /**
     * A player has an entry here only while in staff mode; the value is the state to restore when
     * they leave it.
     */
    private final Map<UUID, StaffModeState> staffModeStates = new ConcurrentHashMap<>();
    /**
     * Holds the last report view shown or set for each player, so the short openReportsGui
     * overload reopens on the same page and filters.
     */
    private final Map<UUID, ReportView> reportViews = new ConcurrentHashMap<>();
    /**
     * Every key is namespaced to this plugin, and the getters below read values back under the
     * same keys, so a key name changed here must match on both sides.
     */
    private final NamespacedKey reportIdKey;
    private final NamespacedKey actionKey;
    private final NamespacedKey targetKey;
    private final NamespacedKey punishmentTypeKey;
    private final NamespacedKey presetCommandKey;
    private final NamespacedKey presetCategoryKey;

    public StaffToolService(JavaPlugin plugin, MessageService messages, NorbeLixConfig config, LoggingService logging) {
        this.plugin = plugin;
        this.messages = messages;
        this.config = config;
        this.logging = logging;
        this.reportIdKey = new NamespacedKey(plugin, "report_id");
        this.actionKey = new NamespacedKey(plugin, "report_action");
        this.targetKey = new NamespacedKey(plugin, "target_name");
        this.punishmentTypeKey = new NamespacedKey(plugin, "punishment_type");
        this.presetCommandKey = new NamespacedKey(plugin, "preset_command");
        this.presetCategoryKey = new NamespacedKey(plugin, "preset_category");
    }

    public void toggleStaffMode(Player player) {
        // Removing the entry both checks whether the player is in staff mode and ends it in one
        // step; a non-null result means this call turns staff mode off.
        StaffModeState previousState = staffModeStates.remove(player.getUniqueId());
        if (previousState != null) {
            // Game mode is restored before the flight flags, so the saved flight values are the
            // last ones applied.
            player.setGameMode(previousState.gameMode());
            player.setAllowFlight(previousState.allowFlight());
            player.setFlying(previousState.flying());
            player.setInvulnerable(previousState.invulnerable());
            player.setPlayerListName(previousState.playerListName());
            player.setPlayerListOrder(previousState.playerListOrder());
            messages.send(player, "staff-mode-disabled");
            logging.log("STAFF_MODE_DISABLE", player.getUniqueId(), player.getName(), player, "Left staff spectator mode");
            return;
        }
        // The snapshot is taken before anything below changes, so it records the player's state
        // from before staff mode.
        staffModeStates.put(player.getUniqueId(), new StaffModeState(player.getGameMode(), player.getAllowFlight(), player.isFlying(), player.isInvulnerable(), player.getPlayerListName(), player.getPlayerListOrder()));
        // Only spectator is changed, to adventure; any other mode, such as creative or survival,
        // is kept while flight and invulnerability are added.
        if (player.getGameMode() == GameMode.SPECTATOR) {
            player.setGameMode(GameMode.ADVENTURE);
        }
        player.setAllowFlight(true);
        player.setFlying(true);
        player.setInvulnerable(true);
        // The tab list entry is reset to the bare player name with order 0 while in staff mode;
        // the original name and order come back from the snapshot.
        player.setPlayerListName(player.getName());
        player.setPlayerListOrder(0);
        messages.send(player, "staff-mode-enabled");
        logging.log("STAFF_MODE_ENABLE", player.getUniqueId(), player.getName(), player, "Entered staff mode without spectator tab state");
    }

    // Staff mode is held only in memory, so players still in it get their earlier state back
    // before the plug-in stops.
    public void disableStaffModes() {
        // Each toggle call finds an entry and takes the restore path, which removes it from the
        // map. Players who are offline resolve to null and are skipped, so their entries remain.
        staffModeStates.keySet().stream().map(Bukkit::getPlayer).filter(Objects::nonNull).forEach(this::toggleStaffMode);
    }

    /**
     * Non-player senders only get a message and no menu opens. The 27-slot layout has preset
     * categories in slots 9-13, target actions in 14-16, and inventory views in 22-23; every
     * button carries the target's name.
     */
    public void openModGui(CommandSender sender, Player target) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return;
        }
        // The target name is escaped so that any tag-like text in it appears as plain characters
        // and does not become MiniMessage markup in the title.
        Inventory inventory = Bukkit.createInventory(player, 27, title("<red><bold>NorbeLix</bold> <dark_gray>| <white>" + safe(target.getName())));
        // Category buttons carry the keys "ban", "mute", "voice_mute", "warn" and "kick", which
        // presetCategory reads back on click.
        inventory.setItem(9, categoryButton(Material.BARRIER, "<red>Ban presets", target.getName(), "ban"));
        inventory.setItem(10, categoryButton(Material.IRON_BARS, "<gold>Mute presets", target.getName(), "mute"));
        inventory.setItem(11, categoryButton(Material.NOTE_BLOCK, "<aqua>Voice mute presets", target.getName(), "voice_mute"));
        inventory.setItem(12, categoryButton(Material.PAPER, "<yellow>Warn presets", target.getName(), "warn"));
        inventory.setItem(13, categoryButton(Material.IRON_SWORD, "<gray>Kick presets", target.getName(), "kick"));
        inventory.setItem(14, targetButton(Material.ICE, "<blue>Freeze <white>" + safe(target.getName()), target, "freeze"));
        inventory.setItem(15, targetButton(Material.BOOK, "<green>History <white>" + safe(target.getName()), target, "history"));
        inventory.setItem(16, targetButton(Material.COMPASS, "<light_purple>Teleport <white>" + safe(target.getName()), target, "teleport"));
        inventory.setItem(22, targetButton(Material.CHEST, "<yellow>Open inventory", target, "invsee"));
        inventory.setItem(23, targetButton(Material.ENDER_CHEST, "<dark_purple>Open ender chest", target, "enderchest"));
        player.openInventory(inventory);
        messages.send(player, "mod-gui-opened", Map.of("target", target.getName()));
        // The entry is logged against the target's UUID and name, with the opening staff member
        // passed as the actor.
        logging.log("MOD_GUI_OPEN", target.getUniqueId(), target.getName(), player, "Opened moderation GUI");
    }

    /**
     * Reuses the stored view, or the defaults, with an empty server list, so the server button's
     * next value is always "ALL".
     */
    public void openReportsGui(Player player, List<Report> reports) {
        openReportsGui(player, reports, reportView(player), List.of());
    }

    /**
     * The view is stored before the menu opens, so a click handler can read the current page and
     * filters through reportView. Only the first five entries of reports are drawn; this method
     * does no filtering or paging itself.
     */
    public void openReportsGui(Player player, List<Report> reports, ReportView view, List<String> servers) {
        reportViews.put(player.getUniqueId(), view);
        // The page is zero-based and shown one higher, so page 0 is titled "Page 1".
        Inventory inventory = Bukkit.createInventory(player, 54, title("<red><bold>NorbeLix</bold> <gray>Reports <dark_gray>| <white>Page " + (view.page() + 1)));
        int row = 0;
        for (Report report : reports) {
            // Only five report rows fit; the sixth row (slots 45-53) holds the controls.
            if (row >= 5) {
                break;
            }
            // Row r uses slots r*9 to r*9+8: the report book sits in column 0 and the four action
            // buttons in columns 5-8, leaving 1-4 empty. For example, row 2 puts the book at 18
            // and claim, teleport, close and punish at 23-26.
            int slot = row * 9;
            // Priority is computed from the current clock each time the menu opens, so reopening
            // the same report can show a higher priority.
            String priority = reportPriority(report);
            ItemStack item = item(Material.WRITABLE_BOOK, priorityColor(priority) + "#" + report.id() + " <white>" + safe(report.targetName()));
            ItemMeta meta = item.getItemMeta();
            meta.lore(lore(
                    line("Priority", priority),
                    line("Reporter", report.reporterName()),
                    line("Reason", report.reason()),
                    line("Server", report.serverName()),
                    line("World", report.worldName()),
                    line("Location", report.location()),
                    line("Status", report.status().name())
            ));
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
            inventory.setItem(slot + 5, reportButton(Material.EMERALD_BLOCK, "<green>Claim report", report, "claim"));
            inventory.setItem(slot + 6, reportButton(Material.ENDER_PEARL, "<light_purple>Teleport to target", report, "teleport"));
            inventory.setItem(slot + 7, reportButton(Material.BARRIER, "<red>Close report", report, "close"));
            inventory.setItem(slot + 8, reportButton(Material.IRON_SWORD, "<gold>Punish target", report, "punish"));
            row++;
        }
        // Page buttons carry an empty value; only their action string tells previous from next.
        inventory.setItem(45, reportsButton(Material.ARROW, "<gray>Previous page", "reports:prev", ""));
        inventory.setItem(46, reportsButton(Material.ARROW, "<gray>Next page", "reports:next", ""));
        // The status button stores the status that follows the current one, so the click handler
        // can apply that value directly.
        inventory.setItem(48, reportsButton(Material.COMPARATOR, "<yellow>Status: <white>" + safe(view.status()), "reports:status", nextStatus(view.status())));
        inventory.setItem(49, reportsButton(Material.CLOCK, "<aqua>Sort: <white>" + (view.newestFirst() ? "Newest first" : "Oldest first"), "reports:sort", ""));
        // The server button likewise stores the next server in the cycle, computed from the list
        // passed in.
        inventory.setItem(50, reportsButton(Material.ENDER_EYE, "<green>Server: <white>" + safe(view.server()), "reports:server", nextServer(view.server(), servers)));
        inventory.setItem(53, reportsButton(Material.BARRIER, "<red>Close", "reports:close", ""));
        player.openInventory(inventory);
    }

    /**
     * The default view is returned but not stored; an entry is added only by setReportView or
     * openReportsGui.
     */
    public ReportView reportView(Player player) {
        return reportViews.getOrDefault(player.getUniqueId(), ReportView.defaults());
    }

    public void setReportView(Player player, ReportView view) {
        reportViews.put(player.getUniqueId(), view);
    }

    /**
     * Punishments fill slots in list order starting at 0, and any beyond the 54 slots are not
     * shown.
     */
    public void openHistoryGui(Player player, String targetName, List<Punishment> history) {
        Inventory inventory = Bukkit.createInventory(player, 54, title("<red><bold>NorbeLix</bold> <gray>History <dark_gray>| <white>" + safe(targetName)));
        int slot = 0;
        for (Punishment punishment : history) {
            if (slot >= inventory.getSize()) {
                break;
            }
            // The type checks run in order: voice mute, ban, mute, then warn. A type that
            // satisfies several checks takes the first matching material, and a type that matches
            // none shows as a book.
            Material material = punishment.type().isVoiceMute() ? Material.NOTE_BLOCK : punishment.type().isBan() ? Material.BARRIER : punishment.type().isMute() ? Material.IRON_BARS : punishment.type() == PunishmentType.WARN ? Material.PAPER : Material.BOOK;
            ItemStack item = item(material, "<red>#<white>" + punishment.id() + " <gray>" + safe(punishment.type().displayName()));
            ItemMeta meta = item.getItemMeta();
            meta.lore(lore(
                    line("Staff", punishment.staffName()),
                    line("Reason", punishment.reason()),
                    line("Server", punishment.serverName()),
                    line("Evidence", emptyDash(punishment.evidenceUrl())),
                    line("Active", Boolean.toString(punishment.active()))
            ));
            item.setItemMeta(meta);
            inventory.setItem(slot++, item);
        }
        player.openInventory(inventory);
    }

    public void openLogsGui(Player player, String title, List<ModerationLog> logs) {
        // Any "NorbeLix" in the given title is removed because the prefix is added again here;
        // "NorbeLix Logs" becomes "Logs".
        Inventory inventory = Bukkit.createInventory(player, 54, title("<red><bold>NorbeLix</bold> <gray>" + safe(title.replace("NorbeLix", "").trim())));
        int slot = 0;
        for (ModerationLog log : logs) {
            if (slot >= inventory.getSize()) {
                break;
            }
            ItemStack item = item(Material.BOOK, "<red>#<white>" + log.id() + " <gray>" + safe(log.action()));
            ItemMeta meta = item.getItemMeta();
            meta.lore(lore(
                    line("Staff", emptyDash(log.staffName())),
                    line("Target", emptyDash(log.targetName())),
                    line("Detail", emptyDash(log.detail())),
                    line("Date", DATE_FORMAT.format(Instant.ofEpochMilli(log.createdAt())))
            ));
            item.setItemMeta(meta);
            inventory.setItem(slot++, item);
        }
        player.openInventory(inventory);
    }

    /**
     * Top-level preset keys are laid out in the order the section returns them, up to 27 slots. A
     * section the player may not use is skipped without taking a slot. A null presets section
     * opens an empty menu.
     */
    public void openPunishGui(Player player, String targetName, ConfigurationSection presets) {
        Inventory inventory = Bukkit.createInventory(player, 27, title("<red><bold>NorbeLix</bold> <gray>Punish <dark_gray>| <white>" + safe(targetName)));
        if (presets != null) {
            int slot = 0;
            for (String key : presets.getKeys(false)) {
                if (slot >= inventory.getSize()) {
                    break;
                }
                ConfigurationSection section = presets.getConfigurationSection(key);
                if (section == null || !config.canUsePreset(player, section)) {
                    continue;
                }
                // Sections without a command are treated as categories of nested presets
                if (section.getString("command") == null) {
                    // Categories default to a BOOK icon, while presets default to PAPER. A
                    // configured name is parsed as MiniMessage markup without escaping.
                    inventory.setItem(slot++, categoryButton(material(section.getString("material", "BOOK")), section.getString("name", friendly(key)), targetName, key));
                    continue;
                }
                inventory.setItem(slot++, presetItem(section, targetName, key));
            }
        }
        player.openInventory(inventory);
    }

    /**
     * Only entries that have a command and that the player may use are shown here; sections
     * without a command, which act as categories on the top level, are left out.
     */
    public void openPresetCategoryGui(Player player, String targetName, String category, ConfigurationSection presets) {
        Inventory inventory = Bukkit.createInventory(player, 54, title("<red><bold>NorbeLix</bold> <gray>" + safe(friendly(category)) + " <dark_gray>| <white>" + safe(targetName)));
        if (presets != null) {
            int slot = 0;
            for (String key : presets.getKeys(false)) {
                if (slot >= inventory.getSize()) {
                    break;
                }
                ConfigurationSection section = presets.getConfigurationSection(key);
                // Skipped entries do not advance slot, so the shown presets stay packed from slot
                // 0 with no gaps.
                if (section != null && section.getString("command") != null && config.canUsePreset(player, section)) {
                    inventory.setItem(slot++, presetItem(section, targetName, key));
                }
            }
        }
        player.openInventory(inventory);
    }

    /**
     * Confirm carries the target, the action "confirm" and the command to run. Cancel carries no
     * data, so every getter returns null for it.
     */
    public void openConfirmGui(Player player, String targetName, String command, String title) {
        Inventory inventory = Bukkit.createInventory(player, 9, title("<red><bold>NorbeLix</bold> <gray>" + safe(title.replace("NorbeLix", "").trim())));
        ItemStack confirm = item(Material.LIME_CONCRETE, "<green>Confirm");
        ItemMeta confirmMeta = confirm.getItemMeta();
        // The command travels inside the item itself, so the click handler does not need to
        // remember which preset led to this menu.
        confirmMeta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, targetName);
        confirmMeta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "confirm");
        confirmMeta.getPersistentDataContainer().set(presetCommandKey, PersistentDataType.STRING, command);
        confirm.setItemMeta(confirmMeta);
        // Confirm and cancel sit in slots 3 and 5 of the 9-slot row, leaving slot 4 empty between
        // them.
        inventory.setItem(3, confirm);
        inventory.setItem(5, item(Material.RED_CONCRETE, "<red>Cancel"));
        player.openInventory(inventory);
    }

    public boolean isReportsGui(String title) {
        // Compares plain title text; the reports title renders as "NorbeLix Reports | Page N".
        // Check this before isNorbeLixGui, which matches every title built here.
        return title.startsWith("NorbeLix Reports");
    }

    public boolean isNorbeLixGui(String title) {
        return title.startsWith("NorbeLix");
    }

    /**
     * Returns null for an empty slot, for an item without meta, or for an item that lacks the key,
     * such as a menu control or a cancel button.
     */
    public Long reportId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(reportIdKey, PersistentDataType.LONG);
    }

    public String reportAction(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }

    public String targetName(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(targetKey, PersistentDataType.STRING);
    }

    /**
     * Reads the same action key as reportAction, so menu buttons and report buttons can be handled
     * through either name.
     */
    public String action(ItemStack item) {
        return reportAction(item);
    }

    public String presetCommand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(presetCommandKey, PersistentDataType.STRING);
    }

    public String presetCategory(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(presetCategoryKey, PersistentDataType.STRING);
    }

    /**
     * The display name goes through text(), so it is parsed as MiniMessage with italics turned
     * off.
     */
    private static ItemStack item(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(text(name));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack presetItem(ConfigurationSection section, String targetName, String fallbackName) {
        // Without a configured name, the key is turned into a label, so "temp_ban" shows as "Temp
        // Ban"; the material defaults to PAPER.
        ItemStack item = item(material(section.getString("material", "PAPER")), section.getString("name", friendly(fallbackName)));
        ItemMeta meta = item.getItemMeta();
        List<String> lines = section.getStringList("lore");
        // Lore is set only when the config lists lines; each line is parsed as MiniMessage markup
        // without escaping.
        if (!lines.isEmpty()) {
            meta.lore(lines.stream().map(StaffToolService::text).toList());
        }
        meta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, targetName);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "preset");
        // The command is stored as "" when the section has none; both preset menus only call this
        // for sections that have a command.
        meta.getPersistentDataContainer().set(presetCommandKey, PersistentDataType.STRING, section.getString("command", ""));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack reportButton(Material material, String name, Report report, String action) {
        ItemStack item = item(material, name);
        ItemMeta meta = item.getItemMeta();
        // Report buttons carry the report id as a LONG along with the action and the reported
        // player's name, so one click identifies both the report and the target.
        meta.getPersistentDataContainer().set(reportIdKey, PersistentDataType.LONG, report.id());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        meta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, report.targetName());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack reportsButton(Material material, String name, String action, String value) {
        ItemStack item = item(material, name);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        // The extra value shares the target key, so a click handler reads it through targetName;
        // null becomes "".
        meta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, value == null ? "" : value);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack targetButton(Material material, String name, Player target, String action) {
        ItemStack item = item(material, name);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, target.getName());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack categoryButton(Material material, String name, String targetName, String category) {
        ItemStack item = item(material, name);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, targetName);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "category");
        meta.getPersistentDataContainer().set(presetCategoryKey, PersistentDataType.STRING, category);
        item.setItemMeta(meta);
        return item;
    }

    private static Material material(String materialName) {
        // Names that match no material, and null names, fall back to PAPER, so a typo in the
        // config shows a paper icon instead of failing.
        Material material = Material.matchMaterial(materialName == null ? "" : materialName);
        return material == null ? Material.PAPER : material;
    }

    private static List<Component> lore(String... lines) {
        List<Component> components = new ArrayList<>();
        for (String line : lines) {
            components.add(text(line));
        }
        return components;
    }

    private static Component text(String value) {
        // Italic is switched off explicitly because the client shows custom item names and lore in
        // italics by default.
        return MINI_MESSAGE.deserialize(value == null ? "" : value).decoration(TextDecoration.ITALIC, false);
    }

    private static Component title(String value) {
        return text(value);
    }

    private static String line(String label, String value) {
        // Both label and value are escaped, and a null or blank value becomes a dash; for example,
        // a blank reason renders as "<dark_gray>Reason: <white>-".
        return "<dark_gray>" + safe(label) + ": <white>" + safe(emptyDash(value));
    }

    private static String safe(String value) {
        // Null becomes an empty string, and tag-like text is escaped so it displays literally and
        // does not style the surrounding markup.
        return MINI_MESSAGE.escapeTags(value == null ? "" : value);
    }

    private static String friendly(String key) {
        // Splits on underscores and hyphens and capitalises each piece, so "voice_mute" becomes
        // "Voice Mute" and "TEMP-BAN" becomes "Temp Ban". A key made only of separators yields no
        // words and is returned unchanged.
        String[] parts = key.split("[_-]");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.isEmpty() ? key : builder.toString();
    }

    private static String emptyDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    // Cycles the status filter: ACTIVE -> OPEN -> CLAIMED -> CLOSED -> DENIED -> ALL -> ACTIVE
    private static String nextStatus(String status) {
        // A null status counts as ACTIVE and so returns OPEN. Any unlisted value, including ALL,
        // returns ACTIVE.
        return switch (status == null ? "ACTIVE" : status.toUpperCase(Locale.ROOT)) {
            case "ACTIVE" -> "OPEN";
            case "OPEN" -> "CLAIMED";
            case "CLAIMED" -> "CLOSED";
            case "CLOSED" -> "DENIED";
            case "DENIED" -> "ALL";
            default -> "ACTIVE";
        };
    }

    /**
     * Servers are compared case-insensitively. With servers [lobby, survival], the cycle runs ALL
     * -> lobby -> survival -> ALL. A current value not found in the list, or an empty list, gives
     * "ALL".
     */
    private static String nextServer(String current, List<String> servers) {
        if (servers.isEmpty()) {
            return "ALL";
        }
        if (current == null || current.equalsIgnoreCase("ALL")) {
            return servers.get(0);
        }
        for (int index = 0; index < servers.size(); index++) {
            if (servers.get(index).equalsIgnoreCase(current)) {
                return index + 1 >= servers.size() ? "ALL" : servers.get(index + 1);
            }
        }
        return "ALL";
    }

    // Reports older than 30 minutes or mentioning cheating are high priority
    private static String reportPriority(Report report) {
        // Age is in whole minutes, rounded down and never negative, so a report 29 minutes 59
        // seconds old counts as 29 and is MEDIUM. The reason check ignores case and matches any
        // text containing "cheat", such as "cheating".
        long ageMinutes = Math.max(0L, (System.currentTimeMillis() - report.createdAt()) / 60000L);
        if (ageMinutes >= 30L || report.reason().toLowerCase(Locale.ROOT).contains("cheat")) {
            return "HIGH";
        }
        if (ageMinutes >= 10L) {
            return "MEDIUM";
        }
        return "LOW";
    }

    /**
     * Any value other than HIGH or MEDIUM, including LOW, is shown in green.
     */
    private static String priorityColor(String priority) {
        return switch (priority) {
            case "HIGH" -> "<red>";
            case "MEDIUM" -> "<gold>";
            default -> "<green>";
        };
    }

    /**
     * Snapshot of everything staff mode changes, captured on entry and applied field by field on
     * exit.
     */
    private record StaffModeState(GameMode gameMode, boolean allowFlight, boolean flying, boolean invulnerable, String playerListName, int playerListOrder) {
    }
}
