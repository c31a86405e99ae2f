// Stand-in for the maker's failover service (two servers sharing one database); no registry serves it.
package com.adventnet.persistence.fos;

/** Called on the standby server when it takes over from the server that stopped. */
public interface TakeOverHandler {
    void onTakeover() throws FOSException;
}
