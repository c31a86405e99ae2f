/*
 * Checks that a ticket map queued through IntegratedTicketHandler reaches a registered
 * HelpDeskRequestInterface as Properties. A dynamic proxy completes a future with what it
 * receives. The test waits up to ten seconds, which allows delivery that happens after addToQueue
 * returns.
 */
package com.me.dc.integration.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A help desk request goes through the ticketing queue to every registered help desk. */
class IntegratedTicketHandlerTest {

    @Test
    void queuedRequestReachesTheRegisteredHelpDesks() throws Exception {
        CompletableFuture<Properties> received = new CompletableFuture<>();
        HelpDeskRequestInterface helpDesk = (HelpDeskRequestInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HelpDeskRequestInterface.class}, (proxy, method, args) -> {
                    // Only addRequest calls whose second argument is the queued request type
                    // complete the future.
                    if (method.getName().equals("addRequest") && "HELPDESK_REQUEST".equals(args[1])) {
                        received.complete((Properties) args[0]);
                        return "SUCCESS";
                    }
                    // hashCode and equals answer by identity, so the proxy behaves consistently if
                    // it is stored in a hash-based collection. Every other method returns null.
                    return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == args[0] : null;
                });
        IntegratedTicketHandler.registerTicketHandler(helpDesk);
        Map<String, String> ticket = new HashMap<>();
        ticket.put("subject", "Disk full on pc1");
        // addToQueue must hand back the help desk's SUCCESS reply.
        assertEquals("SUCCESS", IntegratedTicketHandler.addToQueue(ticket, "HELPDESK_REQUEST"));
        assertEquals("Disk full on pc1", received.get(10, TimeUnit.SECONDS).getProperty("subject"));
    }
}
