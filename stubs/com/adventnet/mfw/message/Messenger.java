// Stands in for the maker's message bus: listeners subscribe to a topic, and each message published on
// the topic goes to every subscriber whose filter matches it.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<Subscription>> TOPICS = new ConcurrentHashMap<>();
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Messenger");
        t.setDaemon(true);
        return t;
    });

    /**
     * Adds the listener to the topic. A synchronous subscriber is told on the publisher's thread; the
     * others on the bus's own thread, in the order the messages were published. A null filter lets
     * every message through.
     */
    public static void subscribe(String topic, MessageListener listener, boolean synchronous, MessageFilter filter) {
        TOPICS.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(new Subscription(listener, synchronous, filter));
    }

    /** Hands the message to the topic's subscribers; a failing listener does not stop the others. */
    public static void publish(String topic, Object msg) {
        for (Subscription s : TOPICS.getOrDefault(topic, List.of())) {
            if (s.synchronous) {
                s.deliver(topic, msg);
            } else {
                DELIVERY.execute(() -> s.deliver(topic, msg));
            }
        }
    }

    private static final class Subscription {
        private final MessageListener listener;
        private final boolean synchronous;
        private final MessageFilter filter;

        private Subscription(MessageListener listener, boolean synchronous, MessageFilter filter) {
            this.listener = listener;
            this.synchronous = synchronous;
            this.filter = filter;
        }

        private void deliver(String topic, Object msg) {
            try {
                if (filter == null || filter.matches(msg)) {
                    listener.onMessage(msg);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Listener " + listener.getClass().getName() + " failed on a message of " + topic, e);
            }
        }
    }
}
