// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: a name whose id update() looks up among the players the server has seen.
package com.destroystokyo.paper.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.supplyAsync(() -> {
            OfflinePlayer known = Bukkit.getOfflinePlayer(name);
            return known.hasPlayedBefore() ? new PlayerProfile(known.getUniqueId(), known.getName()) : new PlayerProfile(null, name);
        });
    }
}
