// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.ServerPlayer: a connected player, by id.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public final class ServerPlayer {
    private final UUID uuid;

    public ServerPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
