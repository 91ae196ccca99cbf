// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatPlugin: a plug-in's voice chat event handlers.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void registerEvents(EventRegistration registration);
}
