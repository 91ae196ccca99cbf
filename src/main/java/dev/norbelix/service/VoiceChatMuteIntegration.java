/*
 * Connects to Simple Voice Chat to stop voice-muted players from speaking and, when configured,
 * from hearing. register does nothing unless voice chat is enabled in config and the
 * BukkitVoicechatService is loaded; it then registers an instance and hands
 * OptionalVoiceChatIntegration a connection check. Microphone packets are cancelled when a sender
 * who cannot bypass is voice-muted, and entity, locational and static sound packets are cancelled
 * when the receiver is voice-muted. The voice chat server API is kept in a static field set when
 * that server starts, and isConnected reads it.
 */
package dev.norbelix.service;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

import dev.norbelix.config.NorbeLixConfig;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class VoiceChatMuteIntegration implements VoicechatPlugin {

    private final NorbeLixConfig config;
    private final PunishmentService punishments;
    private final IntegrationService integrations;

    /**
     * Static so the static isConnected can reach it; volatile because it is written by the
     * server-started event and read from other threads. It stays null until that event fires, so
     * isConnected returns false before then.
     */
    private static volatile VoicechatServerApi serverApi;

    /**
     * Instances are only created through register.
     */
    private VoiceChatMuteIntegration(NorbeLixConfig config, PunishmentService punishments, IntegrationService integrations) {
        this.config = config;
        this.punishments = punishments;
        this.integrations = integrations;
    }

    public static boolean register(JavaPlugin plugin, NorbeLixConfig config, PunishmentService punishments, IntegrationService integrations) {
        if (!config.voiceChatEnabled()) {
            return false;
        }

        BukkitVoicechatService service = plugin.getServer().getServicesManager().load(BukkitVoicechatService.class);
        if (service == null) {
            // Without the require flag, a missing voice chat service makes register return false
            // silently.
            if (config.voiceChatRequirePlugin()) {
                plugin.getLogger().warning("Simple Voice Chat is required but the BukkitVoicechatService is not available.");
            }
            return false;
        }

        service.registerPlugin(new VoiceChatMuteIntegration(config, punishments, integrations));
        // The checker is installed only after the plugin is registered, so it is never set when
        // register returns false.
        OptionalVoiceChatIntegration.setConnectionChecker(VoiceChatMuteIntegration::isConnected);
        plugin.getLogger().info("Simple Voice Chat integration registered.");
        return true;
    }

    @Override
    public String getPluginId() {
        return "norbelix";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // The server API is captured here the first time the voice chat server reports it has
        // started.
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> serverApi = event.getVoicechat(), 100);
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket, 100);
        registration.registerEvent(EntitySoundPacketEvent.class, this::onSoundPacket, 100);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::onSoundPacket, 100);
        registration.registerEvent(StaticSoundPacketEvent.class, this::onSoundPacket, 100);
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        if (!config.voiceChatBlockSpeaking()) {
            return;
        }

        VoicechatConnection connection = event.getSenderConnection();
        if (connection == null || connection.getPlayer() == null) {
            return;
        }

        UUID uuid = connection.getPlayer().getUuid();
        Player player = Bukkit.getPlayer(uuid);
        // When the speaker has no Player on this server, their UUID string stands in for the name
        // passed to isVoiceMuted.
        String name = player == null ? uuid.toString() : player.getName();
        // Bypass is only checked for a Player on this server; a speaker without one cannot bypass.
        if (player != null && integrations.canBypassVoiceMute(player)) {
            return;
        }

        // An online speaker is checked through the Player overload, any other by UUID and name.
        if ((player != null && punishments.isVoiceMuted(player)) || (player == null && punishments.isVoiceMuted(uuid, name))) {
            event.cancel();
        }
    }

    /**
     * One handler serves all three sound packet kinds through the wildcard type.
     */
    private void onSoundPacket(SoundPacketEvent<?> event) {
        if (!config.voiceChatMuteListening()) {
            return;
        }

        VoicechatConnection receiver = event.getReceiverConnection();
        if (receiver == null || receiver.getPlayer() == null) {
            return;
        }

        UUID uuid = receiver.getPlayer().getUuid();
        Player player = Bukkit.getPlayer(uuid);
        String name = player == null ? uuid.toString() : player.getName();
        // Unlike onMicrophonePacket, no bypass check is made here, so any voice-muted receiver
        // loses incoming sound.
        if (punishments.isVoiceMuted(uuid, name)) {
            event.cancel();
        }
    }

    public static boolean isConnected(UUID uuid) {
        VoicechatServerApi api = serverApi;
        // A null connection means the UUID is not connected to voice chat.
        return api != null && api.getConnectionOf(uuid) != null;
    }
}
