// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.SoundPacketEvent: audio on its way to a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public abstract class SoundPacketEvent<T> extends Event {
    private final VoicechatConnection receiver;

    protected SoundPacketEvent(VoicechatConnection receiver) {
        this.receiver = receiver;
    }

    public VoicechatConnection getReceiverConnection() {
        return receiver;
    }
}
