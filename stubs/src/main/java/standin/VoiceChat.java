// Stand-in server: the "voicechat" stand-in, a voice chat service that keeps each registered plug-in's handlers and delivers packets through them.
package standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.entity.Player;

final class VoiceChat implements BukkitVoicechatService, VoicechatServerApi {
    private record Handler(String pluginId, Class<?> type, Consumer<Object> consumer, int priority) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    VoiceChat(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        List<Handler> own = new ArrayList<>();
        // Only registerEvents is called; Simple Voice Chat also calls the plug-in's initialize
        // with its API.
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> handler, int priority) {
                own.add(new Handler(plugin.getPluginId(), type, event -> handler.accept(type.cast(event)), priority));
            }
        });
        own.sort(Comparator.comparingInt(Handler::priority).reversed());
        handlers.addAll(own);
        handlers.sort(Comparator.comparingInt(Handler::priority).reversed());
        if (started) {
            fire(new VoicechatServerStartedEvent(this), own);
        }
    }

    void start() {
        if (!started) {
            started = true;
            fire(new VoicechatServerStartedEvent(this), handlers);
        }
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID player) {
        return server.getPlayer(player) == null ? null : new VoicechatConnection(new ServerPlayer(player));
    }

    boolean speak(Player player) {
        // Handlers run on the calling thread; Simple Voice Chat fires packet events on its own
        // network thread.
        return deliver(new MicrophonePacketEvent(getConnectionOf(player.getUniqueId())));
    }

    boolean hear(Player player) {
        return deliver(new EntitySoundPacketEvent(getConnectionOf(player.getUniqueId())));
    }

    private boolean deliver(Event event) {
        fire(event, handlers);
        return !event.isCancelled();
    }

    private void fire(Event event, List<Handler> targets) {
        for (Handler handler : targets) {
            if (handler.type().isInstance(event)) {
                try {
                    handler.consumer().accept(event);
                } catch (RuntimeException exception) {
                    server.print("[voicechat] SEVERE: Handler of " + handler.pluginId() + " failed on " + event.getClass().getSimpleName() + ": " + exception);
                    exception.printStackTrace();
                }
            }
        }
    }
}
