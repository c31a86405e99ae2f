/*
 * Returns the chat implementation for the running server by passing the standalone, probe and
 * summary class names, in that order, to ImplementationFactory and casting what it returns to
 * ChatInterface.
 */
package com.adventnet.sym.webclient.chat.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class ChatFactoryProvider {

    public static ChatInterface getChatImpl() {
        return (ChatInterface) ImplementationFactory
                .getImplementationClass(
                        ChatFactoryConstants.STANDALONE_CHAT_IMPL,
                        ChatFactoryConstants.PROBE_CHAT_IMPL, 
                        ChatFactoryConstants.SUMMARY_CHAT_IMPL);
    }

}
