/*
 * Handles the moderation commands that punish one player, with one instance per PunishmentType so
 * the same code serves warn, mute, ban, kick, freeze and the temporary and voice variants.
 * onCommand first checks the type's permission and then strips flags with parseArgs. It then
 * checks the argument count and parses a duration for temporary types. Finally it either opens the
 * preset category GUI for a bare command from a player, or resolves the target name asynchronously
 * and hands the punishment to PunishmentService on the server's main thread. permission, usage,
 * isTemporary and presetCategory each map the fixed type to the value one step needs.
 */
package dev.norbelix.command;

import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.model.PunishmentOptions;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.service.PunishmentService;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.service.TargetResolver;
import dev.norbelix.util.CommandUtils;
import dev.norbelix.util.DurationParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PunishmentCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final TargetResolver resolver;
    private final PunishmentService punishments;
    private final PunishmentType type;
    /**
     * When true every use is an IP punishment whatever flags are typed, and the extra --ip node
     * check in onCommand is skipped.
     */
    private final boolean forceIp;
    /**
     * Used instead of the per-type node from permission() when non-null.
     */
    private final String permissionOverride;
    /**
     * config and staffTools are null for the constructors that omit them, which switches off the
     * preset GUI in shouldOpenPresetGui.
     */
    private final NorbeLixConfig config;
    private final StaffToolService staffTools;

    public PunishmentCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments, PunishmentType type) {
        this(plugin, messages, resolver, punishments, type, false, null, null, null);
    }

    public PunishmentCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments, PunishmentType type, NorbeLixConfig config, StaffToolService staffTools) {
        this(plugin, messages, resolver, punishments, type, false, null, config, staffTools);
    }

    public PunishmentCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments, PunishmentType type, boolean forceIp, String permissionOverride) {
        this(plugin, messages, resolver, punishments, type, forceIp, permissionOverride, null, null);
    }

    /**
     * The other constructors delegate here, with forceIp defaulting to false and
     * permissionOverride, config and staffTools to null.
     */
    public PunishmentCommand(JavaPlugin plugin, MessageService messages, TargetResolver resolver, PunishmentService punishments, PunishmentType type, boolean forceIp, String permissionOverride, NorbeLixConfig config, StaffToolService staffTools) {
        this.plugin = plugin;
        this.messages = messages;
        this.resolver = resolver;
        this.punishments = punishments;
        this.type = type;
        this.forceIp = forceIp;
        this.permissionOverride = permissionOverride;
        this.config = config;
        this.staffTools = staffTools;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandUtils.can(sender, permission())) {
            messages.send(sender, "no-permission");
            return true;
        }
        ParsedArgs parsedArgs = parseArgs(args);
        // With forceIp the parsed silent and evidence values are kept, but the IP flag is forced
        // on.
        PunishmentOptions options = forceIp
                ? new PunishmentOptions(parsedArgs.options().silent(), parsedArgs.options().evidenceUrl(), true)
                : parsedArgs.options();
        // --ip on a plain command needs the node of the matching IP command, e.g. norbelix.ipban
        // for /ban or /tempban.
        if (!forceIp && options.ipPunishment() && !CommandUtils.can(sender, "norbelix.ip" + (type.isBan() ? "ban" : type.isMute() ? "mute" : type.isVoiceMute() ? "voicemute" : "warn"))) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Temporary types need the player and the time, so /tempban name 7d is the shortest valid
        // form; the other types need only the player.
        int minimum = isTemporary() ? 2 : 1;
        if (parsedArgs.remaining().size() < minimum) {
            messages.send(sender, "usage", Map.of("usage", usage(label)));
            return true;
        }
        Duration duration = null;
        int reasonStart = 1;
        // For temporary types index 1 is the time, so the reason starts one word later;
        // DurationParser reports a value it rejects with IllegalArgumentException.
        if (isTemporary()) {
            try {
                duration = DurationParser.parse(parsedArgs.remaining().get(1));
                reasonStart = 2;
            } catch (IllegalArgumentException exception) {
                messages.send(sender, "invalid-duration");
                return true;
            }
        }
        // The cast to Player holds because shouldOpenPresetGui only returns true for a Player, and
        // the null check repeats the category test inside it.
        if (shouldOpenPresetGui(sender, parsedArgs, reasonStart)) {
            String category = presetCategory();
            if (category != null) {
                staffTools.openPresetCategoryGui((Player) sender, parsedArgs.remaining().get(0), category, config.punishmentPresetCategory(category));
                return true;
            }
        }
        // Example: /ban name spam bot gives remaining [name, spam, bot], reasonStart 1 and reason
        // "spam bot"; a bare /ban name that opens no GUI gets the default text.
        String reason = parsedArgs.remaining().size() <= reasonStart ? "No reason specified" : String.join(" ", parsedArgs.remaining().subList(reasonStart, parsedArgs.remaining().size()));
        // Effectively final copy for the lambda below, since duration is reassigned above.
        Duration finalDuration = duration;
        // The callback runs on whichever thread completes the resolve future, and runTask moves
        // the punishment onto the server's main thread; flags are already removed, so index 0 is
        // the target even after -s or --ip.
        resolver.resolve(parsedArgs.remaining().get(0)).thenAccept(target -> plugin.getServer().getScheduler().runTask(plugin, () -> punishments.punish(sender, target, type, reason, finalDuration, options)));
        // Returning true keeps Bukkit from printing the plugin.yml usage; usage errors go through
        // MessageService instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Tab completion reads the raw args, so a flag typed before the name counts as a position:
        // after /tempban -s, the second position gets the duration samples instead of names.
        if (!CommandUtils.can(sender, permission())) {
            return List.of();
        } else if (args.length == 1) {
            return CommandUtils.playerNames(args[0]);
        } else if (args.length == 2 && isTemporary()) {
            // Sample values only; any string DurationParser accepts works.
            return List.of("30m", "2h", "7d");
        } else return List.of();
    }

    private String permission() {
        if (permissionOverride != null) return permissionOverride;
        // A switch expression over the enum with no default must name every constant, so a new
        // PunishmentType will not compile until it has a node here.
        return switch (type) {
            case WARN -> "norbelix.warn";
            case MUTE -> "norbelix.mute";
            case TEMP_MUTE -> "norbelix.tempmute";
            case VOICE_MUTE -> "norbelix.voicemute";
            case TEMP_VOICE_MUTE -> "norbelix.tempvoicemute";
            case BAN -> "norbelix.ban";
            case TEMP_BAN -> "norbelix.tempban";
            case KICK -> "norbelix.kick";
            case FREEZE -> "norbelix.freeze";
        };
    }

    private String usage(String label) {
        return switch (type) {
            case TEMP_MUTE, TEMP_VOICE_MUTE, TEMP_BAN -> "/" + label + " <player> <time> [reason]";
            default -> "/" + label + " <player> [reason]";
        };
    }

    private boolean isTemporary() {
        return type == PunishmentType.TEMP_BAN || type == PunishmentType.TEMP_MUTE || type == PunishmentType.TEMP_VOICE_MUTE;
    }

    /**
     * The GUI opens only for a player who sends a non-IP, non-temporary command with just the
     * target name, such as /ban name; a reason, --ip or forceIp goes straight to punish, while -s
     * and -e are stripped earlier and do not block it.
     */
    private boolean shouldOpenPresetGui(CommandSender sender, ParsedArgs parsedArgs, int reasonStart) {
        return sender instanceof Player &&
                config != null &&
                staffTools != null &&
                !forceIp &&
                !parsedArgs.options().ipPunishment() &&
                !isTemporary() &&
                parsedArgs.remaining().size() <= reasonStart &&
                presetCategory() != null;
    }

    private String presetCategory() {
        // Temporary types and FREEZE map to null, meaning no preset category; the strings are the
        // keys passed to config.punishmentPresetCategory.
        return switch (type) {
            case WARN -> "warn";
            case MUTE -> "mute";
            case VOICE_MUTE -> "voice_mute";
            case BAN -> "ban";
            case KICK -> "kick";
            default -> null;
        };
    }

    // Pulls out -s/--silent, --ip and -e/--evidence <value>; everything else stays positional.
    private static ParsedArgs parseArgs(String[] args) {
        boolean silent = false;
        boolean ipPunishment = false;
        String evidence = "";
        List<String> remaining = new ArrayList<>();
        // Flags may appear anywhere and match case-insensitively; a repeated -e keeps the last
        // value.
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            if (arg.equalsIgnoreCase("-s") || arg.equalsIgnoreCase("--silent")) {
                silent = true;
            } else if (arg.equalsIgnoreCase("--ip")) {
                ipPunishment = true;
            } else if ((arg.equalsIgnoreCase("-e") || arg.equalsIgnoreCase("--evidence")) && index + 1 < args.length) {
                evidence = args[++index];
            } else {
                remaining.add(arg);
            }
        }
        // Example: [name, -e, link, spam, -S] gives remaining [name, spam], evidence link and
        // silent true; evidence is an empty string when no -e is given.
        return new ParsedArgs(remaining, new PunishmentOptions(silent, evidence, ipPunishment));
    }

    /**
     * Positional words with the flags removed, plus the options built from those flags.
     */
    private record ParsedArgs(List<String> remaining, PunishmentOptions options) {}
}
