/*
 * Posts moderation events to a Discord webhook as hand-built JSON. Punishments map their type to a
 * config log category. If Discord logging and that category are enabled, they are sent as an embed
 * with target, staff, duration, server, evidence, reason and ID fields, plus optional link
 * buttons. Plain log lines go out as a content message with mentions disabled. Both paths skip a
 * missing, blank or placeholder webhook URL and hand the body to post, which sends it in the
 * background and only logs failures.
 */
package dev.norbelix.service;

import dev.norbelix.config.NorbeLixConfig;
import dev.norbelix.model.PunishmentType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

public final class DiscordWebhookService {
    private final JavaPlugin plugin;
    private final NorbeLixConfig config;
    /**
     * A single HttpClient is shared by every post from this service.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    public DiscordWebhookService(JavaPlugin plugin, NorbeLixConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void logPunishment(PunishmentType type, String target, String staff, String reason, long id, String duration) {
        // The short form passes empty evidence and server values, so the embed shows "None" for
        // evidence and an empty server field.
        logPunishment(type, target, staff, reason, id, duration, "", "");
    }

    public void logPunishment(
        PunishmentType type,
        String target,
        String staff,
        String reason,
        long id,
        String duration,
        String evidenceUrl,
        String serverName
    ) {
        // A switch expression with no default must cover every PunishmentType constant, so a new
        // type needs a log category here before it compiles.
        String key = switch (type) {
            case BAN, TEMP_BAN -> "bans";
            case MUTE, TEMP_MUTE -> "mutes";
            case VOICE_MUTE, TEMP_VOICE_MUTE -> "voice-mutes";
            case WARN -> "warnings";
            case KICK -> "kicks";
            case FREEZE -> "freezes";
        };
        if (!config.discordEnabled() || !config.discordLog(key)) {
            return;
        }
        sendEmbed(type.displayName(), target, staff, duration, reason, id, evidenceUrl, serverName);
    }

    public void log(String category, String message) {
        if (!config.discordEnabled() || !config.discordLog(category)) {
            return;
        }
        send(message);
    }

    private void sendEmbed(
        String type,
        String target,
        String staff,
        String duration,
        String reason,
        long id,
        String evidenceUrl,
        String serverName
    ) {
        String webhook = config.discordWebhookUrl();
        // The config's placeholder value counts as no webhook.
        if (webhook == null || webhook.isBlank() || webhook.equals("WEBHOOK_URL_HERE")) {
            return;
        }
        String evidence = evidenceUrl == null || evidenceUrl.isBlank() ? "None" : evidenceUrl;
        String buttons = "";
        if (config.discordButtonsEnabled()) {
            String appeal = config.appealDiscord();
            // The Evidence button appears only with a non-blank URL; its leading comma joins it to
            // the Appeal button inside the same action row (type 1 is an action row, type 2 style
            // 5 a link button in Discord's component format).
            String evidenceButton = evidenceUrl == null || evidenceUrl.isBlank()
                ? ""
                : ",{\"type\":2,\"style\":5,\"label\":\"Evidence\",\"url\":\"%s\"}\n".formatted(escape(evidenceUrl));
            buttons = ",\"components\":[{\"type\":1,\"components\":[\n"
                + "{\"type\":2,\"style\":5,\"label\":\"Appeal Discord\",\"url\":\"%s\"}%s\n".formatted(escape(appeal), evidenceButton)
                + "]}]\n";
        }
        // Every string is escaped before being spliced into the JSON, while the numeric ID is
        // written as a quoted string.
        String json = "{\"embeds\":[{\"title\":\"NorbeLix " + escape(type) + "\",\"color\":15158332,\"fields\":["
            + "\n{\"name\":\"Target\",\"value\":\"" + escape(target) + "\",\"inline\":true},"
            + "\n{\"name\":\"Staff\",\"value\":\"" + escape(staff) + "\",\"inline\":true},"
            + "\n{\"name\":\"Duration\",\"value\":\"" + escape(duration) + "\",\"inline\":true},"
            + "\n{\"name\":\"Server\",\"value\":\"" + escape(serverName) + "\",\"inline\":true},"
            + "\n{\"name\":\"Evidence\",\"value\":\"" + escape(evidence) + "\",\"inline\":true},"
            + "\n{\"name\":\"Reason\",\"value\":\"" + escape(reason) + "\",\"inline\":false},"
            + "\n{\"name\":\"ID\",\"value\":\"" + id + "\",\"inline\":true}"
            + "\n]}]" + buttons + "}\n";
        post(webhook, json);
    }

    private void send(String content) {
        String webhook = config.discordWebhookUrl();
        if (webhook == null || webhook.isBlank() || webhook.equals("WEBHOOK_URL_HERE")) {
            return;
        }
        // Mentions typed into a report (@everyone, roles, users) stay plain text.
        String json = "{\"content\":\"" + escape(content) + "\",\"allowed_mentions\":{\"parse\":[]}}";
        post(webhook, json);
    }

    private void post(String webhook, String json) {
        // A malformed URL is logged like any other failure, so the caller's action still goes ahead.
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(webhook))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Discord webhook failed: " + exception.getMessage());
            return;
        }
        // Building the request happens above; the send itself runs off the calling thread, its
        // response body is discarded, and any failure is logged instead of being thrown to the
        // caller.
        CompletableFuture.runAsync(() -> client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .exceptionally(throwable -> {
                plugin.getLogger().warning("Discord webhook failed: " + throwable.getMessage());
                return null;
            }));
    }

    private static String escape(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled. For example, a"b becomes a\"b, and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
