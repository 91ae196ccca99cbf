// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.EventRegistration: how a voice chat plug-in subscribes to events.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    /** Handlers with a higher priority run first. */
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> handler, int priority);
}
