// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the pool of managed connections. States: 1 in use, 2 free, 3 failed (taken out and destroyed).
package com.adventnet.protocol.connector.spi;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.ManagedConnection;

public class JCAMCPool {

    static final int IN_USE = 1;
    static final int FREE = 2;
    static final int FAILED = 3;

    private static final Logger LOGGER = Logger.getLogger(JCAMCPool.class.getName());

    private final Map<ManagedConnection, MCHolder> pool = new IdentityHashMap<>();

    /** The free connections, after those idle too long are destroyed. */
    public Set getSet() {
        long now = System.currentTimeMillis();
        Set<ManagedConnection> free = new LinkedHashSet<>();
        for (Iterator<MCHolder> it = pool.values().iterator(); it.hasNext();) {
            MCHolder holder = it.next();
            if (holder.state == FREE && holder.isIdleTooLong(now)) {
                it.remove();
                destroy(holder.mc);
            } else if (holder.state == FREE) {
                free.add(holder.mc);
            }
        }
        return free;
    }

    public void addToPool(ManagedConnection mc) {
        pool.put(mc, new MCHolder(mc));
    }

    public void changeMCState(ManagedConnection mc, int state) {
        MCHolder holder = pool.get(mc);
        if (holder == null) {
            return;
        }
        if (state == FAILED) {
            pool.remove(mc);
            destroy(mc);
            return;
        }
        holder.state = state;
        holder.lastUsed = System.currentTimeMillis();
    }

    public void closeAllConnections() {
        for (ManagedConnection mc : pool.keySet()) {
            destroy(mc);
        }
        pool.clear();
    }

    @Override
    public String toString() {
        return pool.values().toString();
    }

    private static void destroy(ManagedConnection mc) {
        try {
            mc.destroy();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Managed connection did not close cleanly", e);
        }
    }
}
