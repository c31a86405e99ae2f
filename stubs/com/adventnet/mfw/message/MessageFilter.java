// Stands in for the maker's message-bus filter: a subscriber gets only the messages it matches.
package com.adventnet.mfw.message;

public interface MessageFilter {

    boolean matches(Object msg);
}
