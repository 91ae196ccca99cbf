// Stand-in for Bukkit's org.bukkit.inventory.InventoryView: the inventory a player has open, with its title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class InventoryView {
    private final Inventory top;
    private final Component title;

    public InventoryView(Inventory top, Component title) {
        this.top = top;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Component title() {
        return title;
    }
}
