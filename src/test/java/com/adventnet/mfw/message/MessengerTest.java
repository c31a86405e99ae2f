/*
 * Subscribes three listeners to one topic: one that throws, one limited to "delete" and one that
 * takes every message. It then publishes and checks that each listener got what its filter lets
 * through. The listener subscribed with true is checked at once, and the one with false only after
 * its latch.
 */
package com.adventnet.mfw.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessengerTest {

    @Test
    void subscribersGetTheMessagesTheirFilterMatches() throws Exception {
        List<Object> deletes = new CopyOnWriteArrayList<>();
        List<Object> all = new CopyOnWriteArrayList<>();
        CountDownLatch asyncDone = new CountDownLatch(2);
        // A failing listener must not stop publish or the other listeners.
        Messenger.subscribe("TestTopic", msg -> {
            throw new IllegalStateException("a failing listener");
        }, true, null);
        Messenger.subscribe("TestTopic", deletes::add, true, msg -> msg.equals("delete"));
        Messenger.subscribe("TestTopic", msg -> {
            all.add(msg);
            asyncDone.countDown();
        }, false, null);

        Messenger.publish("TestTopic", "add");
        Messenger.publish("TestTopic", "delete");
        // A message on another topic reaches none of them, so deletes ends up with one entry.
        Messenger.publish("OtherTopic", "delete");

        assertEquals(List.of("delete"), deletes);
        // The latch counts down once for each of the two TestTopic messages, waiting up to five
        // seconds.
        assertTrue(asyncDone.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("add", "delete"), all);
    }
}
