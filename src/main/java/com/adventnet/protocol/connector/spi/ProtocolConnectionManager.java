/*
 * A JCA connection manager that passes every allocateConnection call to a JCAMCPoolManager, which
 * matches or creates a managed connection and returns its connection handle. The pool manager
 * object must be supplied through setMCPoolManager(JCAMCPoolManager) before any allocation. The
 * ObjectName setters only record names, and the service lifecycle methods do nothing.
 */
package com.adventnet.protocol.connector.spi;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;

import javax.management.ObjectName;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

public class ProtocolConnectionManager extends AbstractServiceImpl implements ConnectionManager {
    private ManagedConnectionFactory mcf = null;
    private ObjectName managedConnectionFactoryName = null;

    private JCAMCPoolManager mcPoolMgr = null;
    private ObjectName mcPoolMgrName = null;
    
    /**
     * Stores only the name; allocateConnection never reads it, so this overload does not make
     * allocation possible.
     */
    public void setMCPoolManager(ObjectName poolMgrName) {
        mcPoolMgrName = poolMgrName;
    }

    public void setMCPoolManager(JCAMCPoolManager poolMgr) {
        mcPoolMgr = poolMgr;
    }

    /**
     * JNDI name, kept only for its getter and setter.
     */
    String jndiName = null;

    public String getJndiName(){
    return jndiName;
    }

    public void setJndiName(String jndiName){
    this.jndiName = jndiName;
    }
    
    public void synchronousCreate(DataObject dobj) throws Exception{
    }
    
    public void synchronousStart() throws Exception{
    }
    
    public void asynchronousStart() throws Exception{
    	
    	
    }
    
    public void synchronousStop() throws Exception{
    	
    }
    
    public void synchronousDestroy() throws Exception {
    	
    }

        public Object allocateConnection(
                        ManagedConnectionFactory mcf,
                        ConnectionRequestInfo cri)
    throws ResourceException
    {
            // The subject passed to the pool is always null, so only mcf and cri reach the pool
            // manager.
            Object connection = mcPoolMgr.getConnection(mcf,cri,null);
            return connection;
    }

    public void setManagedConnectionFactoryName(ObjectName t) {
            managedConnectionFactoryName = t;
	}

    private void shutdown() {
    }
}
