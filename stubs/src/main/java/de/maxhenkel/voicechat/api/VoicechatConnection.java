// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatConnection: one player's voice chat connection.
package de.maxhenkel.voicechat.api;

public final class VoicechatConnection {
    private final ServerPlayer player;

    public VoicechatConnection(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
