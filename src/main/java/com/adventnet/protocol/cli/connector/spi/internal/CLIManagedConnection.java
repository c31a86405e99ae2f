/*
 * Wraps one CLISession as a JCA managed connection and hands out CLIConnection handles that all
 * share it. The constructor builds protocol options by reflection from the request's connection
 * spec, opens the session and applies the spec's session settings. getConnection adds each new
 * handle to a tracked list. When removeCLIConnection drops the last handle, any registered
 * listeners receive CONNECTION_CLOSED and destroy closes the session. The destroyed flag makes
 * destroy run only once, and after it getConnection throws IllegalStateException.
 */
package com.adventnet.protocol.cli.connector.spi.internal;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.protocol.cli.connector.cci.internal.CLIConnection;
import com.adventnet.protocol.cli.connector.cci.model.CLIConnectionSpec;
import com.adventnet.protocol.cli.connector.cci.model.CLITransportParameters;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class CLIManagedConnection implements ManagedConnection {

    private static final String CLASS_NAME = CLIManagedConnection.class
            .getName();
    /**
     * Request info given at construction; its connection spec drives the protocol options, the
     * session settings and every handle this object creates.
     */
    private CLIConnectionRequestInfo cri;
    private PrintWriter logWriter;
    transient private LogManager logMgr;
    transient private Logger out;
    /**
     * Set once by destroy and never reset, so it blocks both a second destroy and any new handle.
     */
    private boolean destroyed = false;
    /**
     * Raw list of live CLIConnection handles; the session is closed when it becomes empty through
     * removeCLIConnection.
     */
    private ArrayList connections;
    /**
     * Stays null until the first addConnectionEventListener call.
     */
    private ArrayList connEventListenerList = null;

    CLIManagedConnection(CLIConnectionRequestInfo cri) throws ResourceException {
        out = Logger.getLogger("CLIOUT");
        this.cri = cri;
        this.connections = new ArrayList();
        // The session is opened eagerly, so a connect failure makes the constructor throw
        // ResourceException and no managed connection is returned.
        createCLISession();
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        if (this.connEventListenerList == null) {
            this.connEventListenerList = new ArrayList();
        }
        this.connEventListenerList.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        this.connEventListenerList.remove(listener);
    }

    ArrayList getConnectionEventListeners() {
        return this.connEventListenerList;
    }

    /**
     * Left empty, so a handle stays tied to the managed connection that created it.
     */
    public void associateConnection(Object connection) throws ResourceException {
    }

    /**
     * Cleanup fully destroys rather than resetting for reuse, so after a container calls it this
     * instance can no longer hand out handles.
     */
    public void cleanup() throws ResourceException {
        destroy();

    }

    public void destroy() throws ResourceException {
        out.entering(CLASS_NAME, "destroy");
        if (this.destroyed) {
            out.exiting(CLASS_NAME, "destroy");
            return;
        }
        // Set before closing, so the nested call from removeCLIConnection's finally block, or any
        // later call, returns at the check above.
        this.destroyed = true;
        try {
            closeSession();
        } catch (Exception ex) {
            ResourceException rexp = new ResourceException(
                    "Exception while closing session");
            rexp.setLinkedException(ex);
            throw rexp;
        }

        // the listener list is created lazily and may not exist yet
        if (this.connEventListenerList != null) {
            this.connEventListenerList.clear();
        }
        this.connections.clear();
        out.exiting(CLASS_NAME, "destroy");
    }

    /**
     * Listeners get CONNECTION_CLOSED only when the last handle is removed. destroy runs in the
     * finally block, so the session is closed once the last handle is removed, even if a listener throws.
     */
    public void removeCLIConnection(CLIConnection cliConnection) {

        try {
            // Removing a handle that is not in the list changes nothing, but if the list is then
            // empty, listeners still fire and destroy still runs.
            connections.remove(cliConnection);
            // This early return still passes through the finally block, so with no listeners the
            // session is closed as soon as the list is empty.
            if (connEventListenerList == null) {
                return;
            }
            if (connections.size() == 0) {
                // The size is read once before the loop, and each listener gets its own event
                // object.
                int connEventListenerSize = connEventListenerList.size();
                for (int i = 0; i < connEventListenerSize; i++) {
                    ConnectionEvent connEvent = new ConnectionEvent(this,
                            ConnectionEvent.CONNECTION_CLOSED);
                    ConnectionEventListener cel = (ConnectionEventListener) connEventListenerList
                            .get(i);
                    cel.connectionClosed(connEvent);
                }
            }
        } finally {
            if (connections.size() == 0) {
                try {
                    destroy();
                } catch (ResourceException e) {
                    // The failure is only printed, so callers removing a handle never see a close
                    // error.
                    e.printStackTrace();
                }
            }
        }
    }

    public Object getConnection(Subject subject,
            ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        out.entering(CLASS_NAME, "getConnection");
        // Throws the unchecked IllegalStateException, not ResourceException, once destroyed.
        checkIfDestroyed();
        // Every handle gets the spec from the same request info, so all handles of one managed
        // connection share one spec and one session.
        CLIConnection cliCon = new CLIConnection(this, cri.getConnectionSpec());
        this.addCLIConnection(cliCon);
        out.exiting(CLASS_NAME, "getConnection");
        return cliCon;
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("Currently not supported");
    }

    public PrintWriter getLogWriter() throws ResourceException {
        return logWriter;
    }

    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("Currently not supported");

    }

    public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException("Currently not supported");
    }

    public void setLogWriter(PrintWriter out) throws ResourceException {
        logWriter = out;
    }

    CLIConnectionRequestInfo getCLIConnectionRequestInfo() {
        return this.cri;

    }

    private void addCLIConnection(CLIConnection cliCon) {
        this.connections.add(cliCon);
    }

    public ArrayList getConnectionList() {
        return this.connections;
    }

    private void checkIfDestroyed() throws ResourceException {
        if (this.destroyed) {
            throw new IllegalStateException("Managed CLI connection is closed");
        }
    }

    /**
     * Null until createCLISession succeeds, and null again after closeSession.
     */
    CLISession session = null;

    public void createCLISession() throws ResourceException {
        out.entering(CLASS_NAME, "createCLISession");
        // Must run first: getProtocolOptions assigns the cspec field that the rest of this method
        // reads.
        CLIProtocolOptions cliProtOpts = getProtocolOptions();
        try {
            // Pooling is the inverse of the dedicated flag, so a dedicated spec opens a non-pooled
            // session.
            boolean pooling = !cspec.isDedicatedConnection();
            session = new CLISession(cliProtOpts, pooling);
            if (cspec != null) {
                session.setTransportProviderClassName(cspec
                        .getTransportProtocol().getTransportProviderClassName());
            }
            session.open();

            session.addConnectionListener(new CLIConnectionListenerImpl(this));
            session.setIgnoreSpecialCharacters(cspec.getIgnoreSplChar());
            session.setKeepAliveTimeout(cspec.getKeepAliveTimeout());
            out.log(Level.FINEST, "{0} setting intr cmd {1}", new Object[]{
                        CLASS_NAME,cspec.getInterruptCmd()});
            session.setInterruptCmd(cspec.getInterruptCmd());
            out.exiting(CLASS_NAME, "createCLISession");
        } catch (Exception e) {
            ResourceException rexp = new ResourceException(
                    "Exception while creating session");
            rexp.setLinkedException(e);
            throw rexp;
        }
    }

    /**
     * Assigned as a side effect of getProtocolOptions and read by createCLISession.
     */
    private CLIConnectionSpec cspec = null;

    private CLIProtocolOptions getProtocolOptions() throws ResourceException {
        out.entering(CLASS_NAME, "getProtocolOptions");
        cspec = cri.getConnectionSpec();
        // With no spec there are no options, and null is returned without the exit log.
        if (cspec == null) {
            return null;
        }
        Object protOptnObj = null;
        try {
            // The named class must have an accessible no-argument constructor and a public
            // setProperties(Properties) method; the final cast to CLIProtocolOptions sits outside
            // the try, so a wrong type surfaces as ClassCastException.
            String protClassName = cspec.getTransportProtocol()
                    .getProtocolOptionsClassName();
            CLITransportParameters transParams = cspec
                    .getTransportParameters();
            Iterator propIter = transParams.keySet().iterator();
            Class cliProtOptClass = Class.forName(protClassName);
            protOptnObj = cliProtOptClass.getDeclaredConstructor().newInstance();
            Properties connProp = new Properties();
            // Set before the copy loop, so a transport parameter named CheckServerStatus with
            // value "false" replaces this default.
            connProp.setProperty("CheckServerStatus", "true");
            while (propIter.hasNext()) {
                String propName = (String) propIter.next();
                // Keys and values are cast to String; a non-string entry throws
                // ClassCastException, which is wrapped below.
                String propValue = (String) transParams.get(propName);
                connProp.setProperty(propName, propValue);
            }
            Method propMeth = cliProtOptClass.getMethod("setProperties", Class
                    .forName("java.util.Properties"));
            propMeth.invoke(protOptnObj, connProp);
        } catch (Exception e) {
            ResourceException rexp = new ResourceException(
                    "Exception while creating protocol options");
            rexp.setLinkedException(e);
            throw rexp;
        }
        out.exiting(CLASS_NAME, "getProtocolOptions");
        return (CLIProtocolOptions) protOptnObj;
    }

    /**
     * Read by the factory's matchManagedConnections to compare protocol option IDs.
     */
    public CLISession getCLISession() {
        return this.session;
    }

    //Closes the CLI session, if any, and clears the reference.
    public void closeSession() {
        try {
            if (this.session != null) {
                out.log(Level.FINEST, "session closed");
                this.session.close();
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Problem in closing CLISession : {0}", e);
        }
        // Cleared even when close failed, so afterwards getCLISession returns null and the factory
        // skips this connection when matching.
        session = null;
    }

}
