/*
 * Decides whether voice mutes can be enforced through the Simple Voice Chat API, and holds a
 * replaceable check of whether a player is connected to voice. register checks the config flag,
 * then probes for two API classes without initializing them, and only then reaches the mute
 * integration class through reflection, so this class never links against the API directly. The
 * connection check is a shared static function that answers false by default; setConnectionChecker
 * replaces it and isConnected reads it.
 */
package dev.norbelix.service;

import dev.norbelix.config.NorbeLixConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.plugin.java.JavaPlugin;

public final class OptionalVoiceChatIntegration {
    /**
     * Volatile so a checker set on one thread is seen by isConnected on any other thread; until a
     * checker is installed, no one counts as connected.
     */
    private static volatile Function<UUID, Boolean> connectionChecker = uuid -> false;

    private OptionalVoiceChatIntegration() {
    }

    public static boolean register(JavaPlugin plugin, NorbeLixConfig config, PunishmentService punishments,
                                   IntegrationService integrations) {
        if (!config.voiceChatEnabled()) {
            return false;
        }

        boolean apiPresent = classAvailable("de.maxhenkel.voicechat.api.VoicechatPlugin")
            && classAvailable("de.maxhenkel.voicechat.api.BukkitVoicechatService");
        if (!apiPresent) {
            if (config.voiceChatRequirePlugin()) {
                plugin.getLogger().warning("Simple Voice Chat API is not available. Voice mutes are stored, but cannot be enforced.");
            }
            return false;
        }

        try {
            Class<?> integrationClass = Class.forName("dev.norbelix.service.VoiceChatMuteIntegration");
            Method register = integrationClass.getMethod("register", JavaPlugin.class, NorbeLixConfig.class,
                PunishmentService.class, IntegrationService.class);
            Object result = register.invoke(null, plugin, config, punishments, integrations);
            // A null or non-Boolean return counts as not registered.
            return result instanceof Boolean registered && registered;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException exception) {
            plugin.getLogger().warning("Could not initialize Simple Voice Chat integration: " + exception.getMessage());
            return false;
        } catch (InvocationTargetException exception) {
            // Reflection wraps whatever the integration's register threw, so the cause carries the
            // useful message; the wrapper itself is the fallback when there is no cause.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            plugin.getLogger().warning("Could not initialize Simple Voice Chat integration: " + cause.getMessage());
            return false;
        } catch (LinkageError error) {
            plugin.getLogger().warning("Simple Voice Chat integration is unavailable: " + error.getMessage());
            return false;
        }
    }

    public static void setConnectionChecker(Function<UUID, Boolean> checker) {
        // Passing null restores the always-false default rather than storing null.
        connectionChecker = checker == null ? uuid -> false : checker;
    }

    public static boolean isConnected(UUID uuid) {
        try {
            return connectionChecker.apply(uuid);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static boolean classAvailable(String className) {
        try {
            Class.forName(className, false, OptionalVoiceChatIntegration.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }
}
