// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent: entity audio on its way to a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public final class EntitySoundPacketEvent extends SoundPacketEvent<Object> {
    public EntitySoundPacketEvent(VoicechatConnection receiver) {
        super(receiver);
    }
}
