package com.adventnet.protocol.connector.spi;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;

import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * This is the class that manages the ManagedConnection objects
 * assigned to various ManagedConnectionFactory objects and 
 * handles the allocation of Connection objects from the
 * available ManagedConnection objects to various threads.
 *
 */
public class JCAMCPoolManager extends AbstractServiceImpl implements JCAMCPoolManagerMBean,ConnectionEventListener {
    /*
     * The ManagedConnectionFactory objects register with this 
     * Pool manager. The class is not a singleton.
     */

    JCAMCPool mcPool = null;

    /**
     * Each manager owns its own pool, so connections are shared only among factories that use the
     * same manager.
     */
    public JCAMCPoolManager() {
        mcPool = new JCAMCPool();
    }

	/**
	 * The lifecycle hooks do nothing; the pool exists from construction.
	 */
	public void synchronousCreate(DataObject dobj) throws Exception{
    }
    
    public void asynchronousStart() throws Exception{
    	
    }
    
    public void synchronousStart() throws Exception{
    	
    }
    
    public void synchronousStop() throws Exception{
    	
    }
    
    public void synchronousDestroy() throws Exception{
    	
    }
    
 

    /**
     * Called on MCHolder itself rather than on this pool, so the value is not tied to this
     * manager.
     */
    public void setIdleTimeoutInMinutes(int idleTimeout) {
        MCHolder.setIdleTimeout(idleTimeout);
    }

    public JCAMCPoolManager getMCPoolManager() {
        return this;
    }

    public String printAllManagedConnections() {
        StringBuffer sb = new StringBuffer();
        // Held for the whole walk because getConnection and the event callbacks change the pool
        // under the same lock.
        synchronized(mcPool) {
            Set mconns = mcPool.getSet();
            Iterator it = mconns.iterator();
            sb.append("\nList of ManagedConnections maintained by PoolManager. Total MC = ");
            sb.append(mconns.size()); sb.append(".\n");
            int i= 1;

            while(it.hasNext()) {
                sb.append("    "); sb.append(i++); sb.append(". ");
                sb.append(it.next().toString());
            }
        }

        return sb.toString();
    }

	Object getConnection(ManagedConnectionFactory mcf,
                         ConnectionRequestInfo cri, Subject subject) throws ResourceException {
        ManagedConnection mc = null; 
        // Matching, creating and marking the connection all happen under one lock, so two threads
        // cannot claim the same ManagedConnection.
        synchronized(mcPool) {
                Set mconns = mcPool.getSet();
                // With an empty pool matching is skipped and a new ManagedConnection is always
                // created.
                if(mconns.size()>0)
			mc = mcf.matchManagedConnections(mconns,subject, cri);
                if (mc == null) {
        
			mc = mcf.createManagedConnection(subject, cri);

			//register with this object as the Event Listener
			registerConnectionEventListener(mc);
                        mcPool.addToPool(mc);
			
                }
                // State 1 is set on every handout; connectionClosed sets 2 and
                // connectionErrorOccurred sets 3.
                mcPool.changeMCState(mc,1);
        }
        // The handle is obtained outside the lock, so creating it does not block other threads
        // using the pool.
        return mc.getConnection(subject, cri);
    }

    /**
     * Registers this class with the ManagedConnection objects, so that
     * this class can be notified on any state change. And this class
     * doesn't assume anything.
     */
    private void registerConnectionEventListener(ManagedConnection mc) {
        mc.addConnectionEventListener(this);
    }


    /**
     * Called when an application closes the connection.
     * Upon this notification, the Pool manager must inidcate that
     * the ManagedConnection is no longer in use.
     */
    public void connectionClosed(ConnectionEvent ce) {
        ManagedConnection mc = (ManagedConnection)ce.getSource();
        synchronized(mcPool) {
            mcPool.changeMCState(mc,2);
        }
    }

    public void localTransactionStarted(ConnectionEvent ce) {
    }

    public void localTransactionCommitted(ConnectionEvent ce) {
    }

    public void localTransactionRolledback(ConnectionEvent ce) {
    }

    /**
     * Called when a connection error occurs. Stops listening to the
     * ManagedConnection and marks it as failed in the pool.
     */
    public void connectionErrorOccurred(ConnectionEvent ce) {
        ManagedConnection mc = (ManagedConnection)ce.getSource();
        // The listener is removed first, so no later events from this connection reach the pool.
        mc.removeConnectionEventListener(this);
	synchronized(mcPool) {
            mcPool.changeMCState(mc,3);
        }
    }

    void closeAllConnections() {
        mcPool.closeAllConnections();
    }
}
