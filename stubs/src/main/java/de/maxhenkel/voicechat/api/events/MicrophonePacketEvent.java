// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.MicrophonePacketEvent: a player speaking.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public final class MicrophonePacketEvent extends Event {
    private final VoicechatConnection sender;

    public MicrophonePacketEvent(VoicechatConnection sender) {
        this.sender = sender;
    }

    public VoicechatConnection getSenderConnection() {
        return sender;
    }
}
