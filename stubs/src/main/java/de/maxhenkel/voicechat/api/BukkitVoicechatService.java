// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.BukkitVoicechatService: where plug-ins register with voice chat.
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
