/*
 * Returns the event log implementation by passing the standalone, probe and summary class names,
 * in that order, to the implementation factory and casting the result.
 */
package com.adventnet.sym.server.util.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class EventLogFactoryProvider {

    public static  EventLogInterface getEventLogUtil() {
        return (EventLogInterface) ImplementationFactory.getImplementationClass(EventLogFactoryConstants.STANDALONE_EVENT_LOG_IMPL, EventLogFactoryConstants.PROBE_EVENT_LOG_IMPL, EventLogFactoryConstants.SUMMARY_EVENT_LOG_IMPL);
    }

}
