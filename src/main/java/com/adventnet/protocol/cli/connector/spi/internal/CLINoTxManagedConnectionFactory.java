/*
 * Creates and matches CLIManagedConnection instances for a resource adapter without transaction
 * support. The constructor reads API-wide limits from cliapiwide-params.xml under the server.dir
 * conf/cli directory and pushes maximum connections, system-wide maximum connections and
 * keep-alive timeout into the CLIResourceManager singleton. createConnectionFactory returns
 * CLIConnectionFactory objects bound to this factory and to whatever configuration factory
 * setProtocolConfigurationFactory set before. matchManagedConnections reuses a pooled connection
 * whose protocol options ID matches the request's host, port and login, refreshing that session's
 * settings; for dedicated or null requests it returns null, so the container creates a new
 * connection.
 */
package com.adventnet.protocol.cli.connector.spi.internal;

import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.protocol.cli.connector.cci.internal.CLIConnectionFactory;
import com.adventnet.protocol.cli.connector.cci.model.CLIConnectionSpec;
import com.adventnet.protocol.cli.connector.cci.model.CLITransportParameters;
import com.adventnet.protocol.cli.connector.spi.XmlDeployer;
import com.adventnet.protocol.config.ProtocolConfigurationFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class CLINoTxManagedConnectionFactory implements ManagedConnectionFactory, Serializable {

    private static final String CLASS_NAME = CLINoTxManagedConnectionFactory.class.getName();
    
    private PrintWriter pw = null;
    
    private static final Logger out = Logger
            .getLogger("CLIOUT");
    /**
     * Built at field initialization, before the constructor body runs; with server.dir set to
     * /opt/srv on a slash-separated system this gives /opt/srv/conf/cli/cliapiwide-params.xml.
     */
    private String fileName = System.getProperty("server.dir")
            + File.separator + "conf" + File.separator + "cli"
            + File.separator + "cliapiwide-params.xml";
    
    /**
     * Holds only the most recently created factory; each createConnectionFactory call replaces it.
     */
    private CLIConnectionFactory connectionFactory = null;
    /**
     * Null until setProtocolConfigurationFactory runs, so factories created earlier receive null.
     */
    private ProtocolConfigurationFactory configFactory = null;
    private XmlDeployer xdeploy = null;
    /**
     * Loaded in the constructor and passed on to the deployer in setXmlDeployer.
     */
    private XmlLoader xloader = null;
    public CLINoTxManagedConnectionFactory() throws ResourceException {
        try {
            out.log(Level.FINEST,"{0} entering default constructor", CLASS_NAME);
            xloader = XmlLoader.getInstance();
            CLIApiWideParamsParser paramParser = new CLIApiWideParamsParser(fileName);		   	       
            // The resource manager is a shared singleton, so constructing any factory resets these
            // limits for every session in the process.
            CLIResourceManager rsrcMgr = CLIResourceManager.getInstance();
            out.log(Level.FINEST,"{0} max connections {1}",new Object[]{CLASS_NAME,paramParser.getMaxConnections()+""});
            rsrcMgr.setMaxConnections(paramParser.getMaxConnections());
            out.log(Level.FINER,"{0} system wide max connections {1}",new Object[]{CLASS_NAME, paramParser.getSystemWideMaxConnections()+""});
            rsrcMgr.setSystemWideMaxConnections(paramParser.getSystemWideMaxConnections());
            out.log(Level.FINER,"{0} keep alive timeout {1}",new Object[]{CLASS_NAME, paramParser.getKeepAliveTimeout()+""});
            rsrcMgr.setKeepAliveTimeout(paramParser.getKeepAliveTimeout());
            CLISession.setDebug(false);
        } catch(Exception e){
                ResourceException rexp = new ResourceException(
                "Exception while closing session");
                rexp.setLinkedException(e);
                throw rexp;
        }    
    }

    public Object createConnectionFactory() throws ResourceException {
        connectionFactory = new CLIConnectionFactory(this, null);
        connectionFactory.setProtocolConfigurationFactory(configFactory);
        return connectionFactory;
    }

    public Object createConnectionFactory(ConnectionManager cxManager)
            throws ResourceException {
        connectionFactory = new CLIConnectionFactory(this, cxManager);
        connectionFactory.setProtocolConfigurationFactory(configFactory);
        return connectionFactory;

    }

    public ManagedConnection createManagedConnection(Subject subject,
            ConnectionRequestInfo info) throws ResourceException {
        out.entering(CLASS_NAME, "createManagedConnection");
        // The request info must be a CLIConnectionRequestInfo, or this cast throws
        // ClassCastException.
        CLIConnectionRequestInfo cri = (CLIConnectionRequestInfo) info;
        CLIManagedConnection cmc = new CLIManagedConnection(cri);
        out.exiting(CLASS_NAME, "createManagedConnection");
        return cmc;
    }

    /**
     * Every instance of this class equals every other, whatever its log writer, configuration
     * factory or deployer.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof CLINoTxManagedConnectionFactory) {
            return true;
        }
        return false;
    }

    public PrintWriter getLogWriter() throws ResourceException {
        return pw;
    }

    public int hashCode() {
        // A constant hash, consistent with equals treating all instances as equal.
        int i = 0;
        return i;
    }

    @SuppressWarnings("unchecked")
	public ManagedConnection matchManagedConnections(Set connectionSet,
            Subject subject, ConnectionRequestInfo cxRequestInfo)
            throws ResourceException {
    	out.entering(CLASS_NAME, "matchManagedConnections");
        if(cxRequestInfo == null) {
        	out.exiting(CLASS_NAME, "matchManagedConnections",null);
        	return null;
        }
        CLIConnectionRequestInfo creqInfo = (CLIConnectionRequestInfo) cxRequestInfo;
        CLIConnectionSpec cspec = creqInfo.getConnectionSpec();
        // Dedicated requests are never matched to an existing connection.
        if (cspec.isDedicatedConnection()) {
        	out.finer("CLINoTxManagedConnectionFactory: Dedicated Session, returning null");
        	out.exiting(CLASS_NAME, "matchManagedConnections",null);
            return null;
        }
        out.log(Level.FINEST,"CLINoTxManagedConnectionFactory: size {0}", connectionSet.size()+"");
        Iterator it = connectionSet.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof CLIManagedConnection) {
                CLIManagedConnection cmConn = (CLIManagedConnection) obj;
                CLISession session = cmConn.getCLISession();
                // A connection whose session was closed has a null session and is passed over.
                if(session == null) {
                	out.finest("CLINoTxManagedConnectionFactory: session null");
                	continue;
                }
                CLIProtocolOptions cliProt = session.getCLIProtocolOptions();

                // The parameters come from the request, not the candidate, so the same id is
                // rebuilt for each candidate.
                CLITransportParameters transParams = cspec
                        .getTransportParameters();
                Iterator propIter = transParams.keySet().iterator();
                String host = null;
                String loginName = null;
                // Telnet's port 23 is the default when RemotePort is absent; a non-numeric port
                // throws NumberFormatException out of this method.
                int port = 23;
                while (propIter.hasNext()) {
                    String propName = (String) propIter.next();
                    if (propName.equals("RemoteHost")) {
                        host = (String) transParams.get(propName);
                    } else if (propName.equals("RemotePort")) {
                        port = Integer.parseInt((String) transParams
                                .get(propName));
                    } else if (propName.equals("LoginName")) {
                        loginName = (String) transParams.get(propName);
                    }
                }

                // For RemoteHost routerA with no RemotePort or LoginName this gives
                // "routerA##23##null".
                String id = host + "##" + String.valueOf(port) + "##"
                        + loginName;
                out.log(Level.FINER,"CLINoTxManagedConnectionFactory: id {0} prot id {1}",new Object[]{id, cliProt.getID()} );
                // The first candidate in the set's iteration order whose ID equals this string is
                // returned.
                if (cliProt.getID().equals(id)) {
                    CLISession s1 = cmConn.getCLISession();
                    // The reused session takes the new request's settings, replacing those of the
                    // request that created it.
                    s1.setIgnoreSpecialCharacters(cspec.getIgnoreSplChar());
                    s1.setKeepAliveTimeout(cspec.getKeepAliveTimeout());
                    s1.setInterruptCmd(cspec.getInterruptCmd());
                    out.exiting(CLASS_NAME, "matchManagedConnections",obj);
                    return (CLIManagedConnection) obj;
                }
            }
        }
        out.exiting(CLASS_NAME, "matchManagedConnections",null);
        return null;
    }

    public void setLogWriter(PrintWriter out) throws ResourceException {
       pw = out;
    }
    public void setProtocolConfigurationFactory(String classname) throws ResourceException{
      try {
          // On failure only the message is kept; the original exception is not linked.
          this.configFactory = (ProtocolConfigurationFactory)Class.forName(classname).newInstance(); 
      } catch(Exception e) {
         throw new ResourceException("Exception while instantiating CLI ProtocolConfigurationFactory "+e.getMessage());           
      }
    }
    public void setXmlDeployer(String xmldeployer) throws Exception{
        out.log(Level.FINER,"{0} Xml Deployer Name: {1}",new Object[]{CLASS_NAME, xmldeployer});
        try{
			Class cl = Class.forName(xmldeployer);
			xdeploy = (XmlDeployer)cl.newInstance();
			// The deployer receives the loader obtained in the constructor; any failure is wrapped
			// in a plain Exception.
			xdeploy.setXmlLoader(xloader);
        }catch (Exception e) { 
            throw new Exception (e);
        }	
    }

}
