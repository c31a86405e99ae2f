// Stands in for the maker's message-bus listener: told of each message published on a topic it
// subscribed to.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object msg);
}
