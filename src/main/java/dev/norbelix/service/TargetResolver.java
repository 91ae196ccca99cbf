/*
 * Turns a typed player name into a ResolvedTarget holding a UUID, a name and, only when the player
 * is online here, the Player itself. resolve tries an exact online match first, then the
 * database's name cache, and only then hands the slow profile lookup to a two-thread background
 * pool, so the returned future may complete on a pool thread. Each path except a cache hit writes
 * the name and UUID pair back through cachePlayer, so later calls for the same name can be
 * answered from the cache. close stops the pool.
 */
package dev.norbelix.service;

import com.destroystokyo.paper.profile.PlayerProfile;

import dev.norbelix.model.ResolvedTarget;
import dev.norbelix.storage.NorbeLixDatabase;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TargetResolver implements AutoCloseable {

    private final JavaPlugin plugin;
    private final NorbeLixDatabase database;
    /**
     * Daemon threads keep the pool from holding the JVM open if close is never called; both
     * threads share one name.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "NorbeLix Target Resolver");
        thread.setDaemon(true);
        return thread;
    });

    public TargetResolver(JavaPlugin plugin, NorbeLixDatabase database) {
        this.plugin = plugin;
        this.database = database;
    }

    public CompletableFuture<ResolvedTarget> resolve(String input) {
        // Only an exact name match counts here; anything else falls through to the cache and then
        // to the offline lookup.
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            database.cachePlayer(online.getUniqueId(), online.getName());
            return CompletableFuture.completedFuture(new ResolvedTarget(online.getUniqueId(), online.getName(), online));
        }

        // A cache hit returns an already completed future with no Player attached; a miss runs
        // resolveOffline on the pool, not on the caller's thread.
        return database.findCachedPlayerByName(input)
                .map(cached -> CompletableFuture.completedFuture(new ResolvedTarget(cached.uuid(), cached.name(), null)))
                .orElseGet(() -> CompletableFuture.supplyAsync(() -> resolveOffline(input), executor));
    }

    private ResolvedTarget resolveOffline(String input) {
        try {
            // The profile lookup is waited on for at most 10 seconds; a timeout or any other
            // failure is logged by the catch below and the method moves on to getOfflinePlayer.
            PlayerProfile profile = Bukkit.createProfile(input).update().get(10, TimeUnit.SECONDS);
            if (profile.getId() != null) {
                // A profile with an id but no name keeps the typed input as the name.
                String name = profile.getName() == null ? input : profile.getName();
                database.cachePlayer(profile.getId(), name);
                return new ResolvedTarget(profile.getId(), name, null);
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Profile lookup failed for " + input + ": " + exception.getMessage());
        }

        try {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input);
            UUID uuid = offlinePlayer.getUniqueId();
            String name = offlinePlayer.getName() == null ? input : offlinePlayer.getName();
            database.cachePlayer(uuid, name);
            return new ResolvedTarget(uuid, name, null);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Falling back to name-based UUID for " + input + ": " + exception.getMessage());
            // The input is lowercased with the ROOT locale before hashing with the prefix, so
            // "Steve" and "steve" always give the same version-3 UUID.
            UUID fallback = UUID.nameUUIDFromBytes(("NorbeLix:" + input.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            database.cachePlayer(fallback, input);
            return new ResolvedTarget(fallback, input, null);
        }
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
