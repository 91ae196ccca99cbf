/*
 * Bootstraps the moderation plugin. On enable it copies default resource files into the data
 * folder, builds config, messages and database, then constructs each service in dependency order
 * and wires commands and listeners to those single shared instances. Startup has two hard stops: a
 * database failure disables the plugin, and a command missing from plugin.yml throws out of
 * onEnable. Either can leave later fields null, which is why onDisable null-checks each one.
 * reloadNorbeLix refreshes config and messages in place and rebuilds nothing else.
 */
package dev.norbelix;

import dev.norbelix.command.FreezeCommand;
import dev.norbelix.command.HistoryCommand;
import dev.norbelix.command.LogsCommand;
import dev.norbelix.command.ModCommand;
import dev.norbelix.command.NoteCommand;
import dev.norbelix.command.NorbeLixCommand;
import dev.norbelix.command.PunishCommand;
import dev.norbelix.command.PunishmentCommand;
import dev.norbelix.command.ReportCommand;
import dev.norbelix.command.ReportsCommand;
import dev.norbelix.command.SendStaffCommand;
import dev.norbelix.command.StaffCommand;
import dev.norbelix.command.TeamChatCommand;
import dev.norbelix.command.UnpunishCommand;
import dev.norbelix.command.VanishCommand;
import dev.norbelix.command.VoiceCheckCommand;
import dev.norbelix.command.VoiceUnmuteCommand;
import dev.norbelix.config.MessageService;
import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.listener.FreezeListener;
import dev.norbelix.listener.PlayerLifecycleListener;
import dev.norbelix.listener.PunishmentListener;
import dev.norbelix.listener.ReportGuiListener;
import dev.norbelix.listener.StaffGuiListener;
import dev.norbelix.listener.TeamChatListener;
import dev.norbelix.listener.VanishListener;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.service.DiscordWebhookService;
import dev.norbelix.service.FreezeService;
import dev.norbelix.service.IntegrationService;
import dev.norbelix.service.LoggingService;
import dev.norbelix.service.NetworkSyncService;
import dev.norbelix.service.NoteService;
import dev.norbelix.service.OptionalVoiceChatIntegration;
import dev.norbelix.service.PunishmentService;
import dev.norbelix.service.ReportService;
import dev.norbelix.service.StaffToolService;
import dev.norbelix.service.TargetResolver;
import dev.norbelix.service.TeamChatService;
import dev.norbelix.service.VanishService;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.util.CommandUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Objects;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class NorbeLixPlugin extends JavaPlugin {
    /**
     * Kept as fields so onDisable and reloadNorbeLix reach the same instances that commands and
     * listeners were given.
     */
    private NorbeLixConfig norbeLixConfig;
    private MessageService messages;
    private NorbeLixDatabase database;
    private TargetResolver targetResolver;
    private LoggingService loggingService;
    private DiscordWebhookService discordWebhookService;
    private NetworkSyncService networkSyncService;
    private IntegrationService integrationService;
    private PunishmentService punishmentService;
    private NoteService noteService;
    private ReportService reportService;
    private TeamChatService teamChatService;
    private FreezeService freezeService;
    private VanishService vanishService;
    private StaffToolService staffToolService;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes config.yml when it is absent, so existing edits survive a
        // restart.
        saveDefaultConfig();
        // The other YAML files are copied the same way through saveResourceIfMissing.
        saveResourceIfMissing("messages.yml");
        saveResourceIfMissing("permissions.yml");
        saveResourceIfMissing("punishments.yml");
        saveResourceIfMissing("database.yml");
        saveResourceIfMissing("discord.yml");

        this.norbeLixConfig = new NorbeLixConfig(this);
        // CommandUtils.can looks permissions up through this static resolver, so it must be
        // installed before any command can run.
        CommandUtils.setPermissionResolver(norbeLixConfig::permission);
        this.messages = new MessageService(this, norbeLixConfig);
        try {
            // Connection settings come from database.yml through the config; both the constructor
            // and init can throw SQLException.
            this.database = new NorbeLixDatabase(norbeLixConfig.databaseSettings());
            database.init();
        } catch (SQLException exception) {
            getLogger().severe("Could not initialize NorbeLix database: " + exception.getMessage());
            getLogger().severe("Database settings: " + norbeLixConfig.databaseSettings().describe());
            getLogger().severe("Check database.yml type/host/port/database/username/password and ensure the database exists.");
            // Disabling here triggers onDisable while most services are still null. The return
            // also skips command and listener registration, so no executor ever sees a missing
            // database.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        this.loggingService = new LoggingService(database);
        this.discordWebhookService = new DiscordWebhookService(this, norbeLixConfig);
        this.networkSyncService = new NetworkSyncService(this, norbeLixConfig);
        this.integrationService = new IntegrationService(this, norbeLixConfig, database);
        // Integration detection runs once here; reloadNorbeLix does not repeat it.
        this.integrationService.detect();
        this.targetResolver = new TargetResolver(this, database);
        // Built before FreezeService because that service takes it as a constructor argument;
        // reordering these lines would pass null.
        this.punishmentService = new PunishmentService(this, database, messages, norbeLixConfig, loggingService, discordWebhookService, networkSyncService);
        this.noteService = new NoteService(database, messages, norbeLixConfig.serverName(), loggingService);
        this.reportService = new ReportService(this, database, messages, norbeLixConfig, loggingService, discordWebhookService, networkSyncService);
        this.teamChatService = new TeamChatService(this, database, messages, networkSyncService);
        this.freezeService = new FreezeService(this, database, messages, norbeLixConfig, loggingService, punishmentService);
        this.vanishService = new VanishService(this, database, messages, norbeLixConfig, loggingService);
        this.staffToolService = new StaffToolService(this, messages, norbeLixConfig, loggingService);

        // Registered only after the punishment and integration services exist, since both are
        // handed to it.
        OptionalVoiceChatIntegration.register(this, norbeLixConfig, punishmentService, integrationService);

        // Commands are registered after every service is built because each executor captures
        // service references at construction.
        registerCommands();
        registerListeners();
        // Players already online when the plugin enables get no fresh join, so their UUID and name
        // are cached directly.
        getServer().getOnlinePlayers().forEach(player -> database.cachePlayer(player.getUniqueId(), player.getName()));
    }

    @Override
    public void onDisable() {
        // Staff modes are turned off first, while the other services are still open. The database
        // is closed last, after the services handed it have been shut down.
        if (staffToolService != null) staffToolService.disableStaffModes();
        if (targetResolver != null) targetResolver.close();
        if (networkSyncService != null) networkSyncService.close();
        if (integrationService != null) integrationService.close();
        if (database != null) database.close();
    }

    /**
     * Several labels share one executor class, configured by constructor arguments. Permanent BAN,
     * MUTE, VOICE_MUTE, WARN and KICK also receive config and staff tools. Temp variants receive
     * neither. IP variants pass true plus an explicit permission node, and ipvoicemute and
     * ipvoicechatmute get identical executors. A missing plugin.yml entry for any label aborts
     * enable at that line.
     */
    private void registerCommands() {
        register("norbelix", new NorbeLixCommand(this, messages, targetResolver, loggingService));
        register("ban", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.BAN, norbeLixConfig, staffToolService));
        register("tempban", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.TEMP_BAN));
        register("ipban", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.BAN, true, "norbelix.ipban"));
        register("mute", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.MUTE, norbeLixConfig, staffToolService));
        register("tempmute", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.TEMP_MUTE));
        register("ipmute", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.MUTE, true, "norbelix.ipmute"));
        register("voicemute", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.VOICE_MUTE, norbeLixConfig, staffToolService));
        register("tempvoicemute", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.TEMP_VOICE_MUTE));
        register("ipvoicemute", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.VOICE_MUTE, true, "norbelix.ipvoicemute"));
        register("ipvoicechatmute", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.VOICE_MUTE, true, "norbelix.ipvoicemute"));
        register("warn", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.WARN, norbeLixConfig, staffToolService));
        register("ipwarn", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.WARN, true, "norbelix.ipwarn"));
        register("kick", new PunishmentCommand(this, messages, targetResolver, punishmentService, PunishmentType.KICK, norbeLixConfig, staffToolService));
        register("unban", new UnpunishCommand(this, messages, targetResolver, punishmentService, true));
        register("unmute", new UnpunishCommand(this, messages, targetResolver, punishmentService, false));
        register("voiceunmute", new VoiceUnmuteCommand(this, messages, targetResolver, punishmentService));
        register("voicecheck", new VoiceCheckCommand(this, messages, targetResolver, punishmentService));
        register("history", new HistoryCommand(this, messages, targetResolver, punishmentService, staffToolService));
        register("note", new NoteCommand(this, messages, targetResolver, noteService));
        register("punish", new PunishCommand(messages, norbeLixConfig, staffToolService));
        register("report", new ReportCommand(this, messages, targetResolver, reportService));
        register("reports", new ReportsCommand(messages, reportService, staffToolService));
        register("teamchat", new TeamChatCommand(messages, teamChatService, false));
        register("tctoggle", new TeamChatCommand(messages, teamChatService, true));
        register("freeze", new FreezeCommand(messages, freezeService));
        register("unfreeze", new FreezeCommand(messages, freezeService, true));
        register("vanish", new VanishCommand(messages, vanishService));
        register("staff", new StaffCommand(messages, staffToolService));
        register("mod", new ModCommand(messages, staffToolService));
        register("logs", new LogsCommand(this, messages, targetResolver, loggingService, staffToolService, LogsCommand.Mode.TARGET));
        register("stafflogs", new LogsCommand(this, messages, targetResolver, loggingService, staffToolService, LogsCommand.Mode.STAFF));
        register("recentlogs", new LogsCommand(this, messages, targetResolver, loggingService, staffToolService, LogsCommand.Mode.RECENT));
        register("sendstaff", new SendStaffCommand(messages, networkSyncService));
    }

    /**
     * Restores any deleted default files, then re-reads config and messages in place. The database
     * connection, services and integration detection keep what they were given at enable.
     */
    public void reloadNorbeLix() {
        saveResourceIfMissing("messages.yml");
        saveResourceIfMissing("permissions.yml");
        saveResourceIfMissing("punishments.yml");
        saveResourceIfMissing("database.yml");
        saveResourceIfMissing("discord.yml");
        norbeLixConfig.reload();
        // Reinstalled after the reload, using the same config instance as before.
        CommandUtils.setPermissionResolver(norbeLixConfig::permission);
        messages.reload();
    }

    private void register(String name, CommandExecutor executor) {
        // getCommand returns null for a name not declared in plugin.yml; requireNonNull turns that
        // into an exception naming the label.
        PluginCommand command = Objects.requireNonNull(getCommand(name), "Missing command in plugin.yml: " + name);
        command.setExecutor(executor);
        // Executors that also implement TabCompleter double as the completer for their command;
        // others keep the server's default completion.
        if (executor instanceof TabCompleter tabCompleter) {
            command.setTabCompleter(tabCompleter);
        }
    }

    /**
     * Listeners receive the same service instances as the commands, so anything a service tracks
     * is shared between command and event handling.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PlayerLifecycleListener(database, vanishService, norbeLixConfig, messages), this);
        getServer().getPluginManager().registerEvents(new PunishmentListener(this, punishmentService), this);
        getServer().getPluginManager().registerEvents(new TeamChatListener(this, teamChatService), this);
        getServer().getPluginManager().registerEvents(new FreezeListener(freezeService), this);
        getServer().getPluginManager().registerEvents(new VanishListener(vanishService), this);
        getServer().getPluginManager().registerEvents(new ReportGuiListener(messages, reportService, staffToolService), this);
        getServer().getPluginManager().registerEvents(new StaffGuiListener(messages, norbeLixConfig, staffToolService), this);
    }

    private void saveResourceIfMissing(String resource) {
        File file = new File(getDataFolder(), resource);
        // Checking existence first means saveResource with replace=false is only reached for
        // absent files, and edited files are never overwritten.
        if (!file.exists()) saveResource(resource, false);
    }
}
