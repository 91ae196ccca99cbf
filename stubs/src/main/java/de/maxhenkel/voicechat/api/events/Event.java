// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.Event: a voice chat event, which handlers may cancel.
package de.maxhenkel.voicechat.api.events;

public abstract class Event {
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
