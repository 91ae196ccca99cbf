package dev.norbelix.storage;

import java.net.URI;
import java.util.function.Consumer;

import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.RedisClient;

/**
 * Publishes to and listens on one channel shared by every server of the network. The client is
 * pooled, so publish may be called from any thread while the subscription holds its own
 * connection.
 */
public final class RedisPubSubService implements AutoCloseable {
    public static final String CHANNEL = "norbelix:sync";
    private final RedisClient client;
    private JedisPubSub pubSub;

    public RedisPubSubService(String url) {
        client = RedisClient.create(URI.create(url));
        try {
            // Fails fast with a RuntimeException when the server cannot be reached or rejects the login.
            client.ping();
        } catch (RuntimeException exception) {
            client.close();
            throw exception;
        }
    }

    public void subscribe(Consumer<String> listener) {
        pubSub = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                listener.accept(message);
            }
        };
        JedisPubSub subscription = pubSub;
        // subscribe blocks until unsubscribed; a lost connection ends the thread with its exception.
        Thread thread = new Thread(() -> client.subscribe(subscription, CHANNEL), "NorbeLix Redis Subscriber");
        thread.setDaemon(true);
        thread.start();
    }

    public void publish(String message) {
        client.publish(CHANNEL, message);
    }

    @Override
    public void close() {
        if (pubSub != null && pubSub.isSubscribed()) {
            pubSub.unsubscribe();
        }
        client.close();
    }
}
