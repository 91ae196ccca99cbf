// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatServerApi: the running voice chat server.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatServerApi {
    VoicechatConnection getConnectionOf(UUID player);
}
