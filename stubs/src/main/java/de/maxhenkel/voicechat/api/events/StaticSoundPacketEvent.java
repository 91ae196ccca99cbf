// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent: static audio on its way to a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public final class StaticSoundPacketEvent extends SoundPacketEvent<Object> {
    public StaticSoundPacketEvent(VoicechatConnection receiver) {
        super(receiver);
    }
}
