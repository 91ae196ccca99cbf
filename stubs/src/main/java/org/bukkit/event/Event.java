// Stand-in for Bukkit's org.bukkit.event.Event: the base of everything PluginManager.callEvent delivers.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
