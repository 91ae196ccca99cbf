// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent: locational audio on its way to a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public final class LocationalSoundPacketEvent extends SoundPacketEvent<Object> {
    public LocationalSoundPacketEvent(VoicechatConnection receiver) {
        super(receiver);
    }
}
