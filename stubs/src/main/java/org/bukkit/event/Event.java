// Stand-in for Bukkit's org.bukkit.event.Event: the base of everything PluginManager.callEvent delivers.
package org.bukkit.event;

public abstract class Event {
    // Kept here for every event; only those that implement Cancellable expose it to the server.
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
